package org.jalmeno.yar.cycleadvisor

import android.graphics.Bitmap
import android.graphics.BitmapFactory

/**
 * Returns null when the file can't be decoded, as while its download is still being written.
 */
fun decodeBitmapFromFile(imagePath: String, reqWidth: Int, reqHeight: Int): Bitmap? {
    return BitmapFactory.Options().run {
        // The first pass fills only outWidth and outHeight and allocates no pixels.
        inJustDecodeBounds = true
        BitmapFactory.decodeFile(imagePath, this)
        inSampleSize = calculateInSampleSize(this, reqWidth, reqHeight)
        inJustDecodeBounds = false
        BitmapFactory.decodeFile(imagePath, this)
    }
}

private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
    val (height: Int, width: Int) = options.run { outHeight to outWidth }
    var inSampleSize = 1

    // Example: a 4000x3000 image with a 1000x750 request has halves of 2000x1500. The size goes
    // 1→2→4 and stops at 4, which decodes to 1000x750.
    if (height > reqHeight || width > reqWidth) {
        val halfHeight: Int = height / 2
        val halfWidth: Int = width / 2

        // Calculate the largest inSampleSize value that is a power of 2 and keeps both
        // height and width larger than the requested height and width.
        while ((halfHeight / inSampleSize) >= reqHeight &&
            (halfWidth / inSampleSize) >= reqWidth) {
            inSampleSize *= 2
        }
    }

    return inSampleSize
}

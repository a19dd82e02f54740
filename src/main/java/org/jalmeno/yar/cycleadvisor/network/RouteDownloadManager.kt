/*
 * Saves a route's GPX track and first image under the app's external files directory, named by
 * route id. The public methods prepare the directory, remove any old file, launch downloadFile and
 * return the target path at once, before any bytes arrive. downloadFile runs download on the IO
 * dispatcher inside a main-thread scope, and on success it posts a message whose handler tells the
 * listener. Every request carries the given auth token and the device language.
 */
package org.jalmeno.yar.cycleadvisor.network

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

import kotlin.io.use

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray

class RouteDownloadManager(
    private val context: Context,
    private val authToken: String,
    private val imageDownloadingListener: ImageDownloadingListener,
) {
    interface ImageDownloadingListener {
        fun onDownloadingFinished()
    }

    /**
     * Parent job of mainScope, so each download launched below is a child of this one Job.
     */
    private val downloadJob = Job()

    private val mainScope = CoroutineScope(
        Dispatchers.Main + downloadJob
    )

    /**
     * Any message triggers the listener on the main thread, and the Pair sent by downloadFile is
     * not read here.
     */
    private val downloadHandler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            imageDownloadingListener.onDownloadingFinished()
        }
    }

    /**
     * Route 42 gives <external files>/gpx/42.gpx, and that path is returned before the file
     * exists.
     */
    fun downloadRouteGpxFile(routeId: Long): String {
        val url = "$GPX_TRACK_URL/$routeId"

        val fileDirPath = "${context.getExternalFilesDir(null)}/gpx"
        val fileName = "$routeId.gpx"

        createDir(fileDirPath)
        createFile(fileDirPath, fileName)

        downloadFile(url, "$fileDirPath/$fileName")

        return "$fileDirPath/$fileName"
    }

    fun downloadRouteImage(routeId: Long, images: JSONArray): String {
        // isNull(0) is true both for an empty array and for a null first entry, giving an empty
        // path and no download.
        if (images.isNull(0)) return ""

        val originalImageUrl = images.getJSONObject(0).getString("originalUrl")
        val originalImageUrlSplitted = originalImageUrl.split("/")

        val fileDirPath = "${context.getExternalFilesDir(null)}/images"
        // The extension is the text after the last dot of the final URL segment, so .../photo.jpg
        // gives 42.jpg, and a segment without a dot is used whole.
        val extension = originalImageUrlSplitted.last().split(".").last()
        val fileName = "$routeId.$extension"

        createDir(fileDirPath)
        createFile(fileDirPath, fileName)

        val url =
            "$ROUTE_IMAGE_URL/${originalImageUrlSplitted[4]}/${originalImageUrlSplitted[5]}"

        downloadFile(url, "$fileDirPath/$fileName")

        return "$fileDirPath/$fileName"
    }

    private fun downloadFile(url: String, filePath: String) {
        // launch returns at once, and the coroutine itself starts on the main dispatcher.
        mainScope.launch {
            // The finish is reported once the whole body is written, also when the server sends
            // no length or an empty body. A failed download leaves no partial file behind.
            try {
                val sum = withContext(Dispatchers.IO) {
                    download(
                        url,
                        filePath
                    )
                }
                // Both halves of the Pair hold the byte count, since no total is carried back from
                // download.
                downloadHandler.sendMessage(
                    downloadHandler.obtainMessage(
                        0,
                        Pair(sum, sum)
                    )
                )
            } catch (e: IOException) {
                File(filePath).delete()
            }
        }
    }

    /**
     * Downloads a file and returns its size
     * @param from URL
     * @param to file path
     * @param progress progress callback
     * @return file size
     */
    internal fun download(
        from: String,
        to: String,
        progress: ((sum: Long, total: Long) -> Unit)? = null
    ): Long =
        with(URL(from).openConnection() as HttpURLConnection) {
            // authToken is sent as the whole Authorization value, with no scheme prefix added
            // here.
            addRequestProperty(
                "Authorization",
                authToken
            )
            addRequestProperty("Accept-Language", Locale.getDefault().language)
            connect()
            // contentLengthLong exists only from API 24, and either form yields -1 when the server
            // sends no length.
            val total = if (Build.VERSION.SDK_INT >= 24) contentLengthLong else contentLength.toLong()
            // For HTTP error statuses inputStream throws an IOException, so an error body is never
            // written to the file.
            inputStream.use { input ->
                FileOutputStream(File(to)).use { output ->
                    val b = ByteArray(8 * 1024)
                    var sum = 0L
                    var length: Int
                    // read returns -1 at end of stream, which ends the loop, while a 0 return
                    // simply reads again.
                    while (input.read(b).also { length = it } >= 0) {
                        output.write(b, 0, length)
                        sum += length
                        // downloadFile passes no progress callback, so nothing runs here for its
                        // downloads.
                        progress?.invoke(sum, total)
                    }
                    // As the value of both use blocks, the byte count becomes download's result.
                    sum
                }
            }
        }

    private fun createDir(dirPath: String): File {
        val root = File(dirPath)
        // mkdir creates only the last level, relying on the files directory above it already
        // existing.
        if (!root.exists()) root.mkdir()
        return root
    }

    private fun createFile(fileDirPath: String, fileName: String): File {
        val root = File("$fileDirPath/$fileName")
        // Removing a leftover from an earlier download makes the new file start empty, and callers
        // ignore the returned File.
        if (root.exists()) root.delete()
        return root
    }

    companion object {
        /**
         * These URLs are read on each access, so a changed cycleadvisor.server applies here at
         * once, while the Retrofit service keeps the address it was built with.
         */
        val GPX_TRACK_URL get() = "${NetworkClient.serverAddress}api/tracks/gpx"
        val ROUTE_IMAGE_URL get() = "${NetworkClient.serverAddress}rails/active_storage/blobs"
    }
}

/*
 * Lists three route difficulty levels, each tied to a label string and an icon drawable. `from`
 * turns a stored ordinal back into a level, and toString returns the label.
 */
package org.jalmeno.yar.cycleadvisor.screens.route

import android.content.Context

import androidx.core.content.res.ResourcesCompat

import org.jalmeno.yar.cycleadvisor.App
import org.jalmeno.yar.cycleadvisor.R

enum class RouteDifficulties(
    private val textResId: Int,
    private val iconResId: Int
) {
  EASY(R.string.easy, R.drawable.ic_difficulty0),
  MODERATE(R.string.moderate, R.drawable.ic_difficulty1),
  DIFFICULT(R.string.difficult, R.drawable.ic_difficulty2);

  fun getIcon(context: Context) =
      ResourcesCompat.getDrawable(context.resources, iconResId, null)

  override fun toString(): String = App.StringsRes[textResId]

  companion object {
    /**
     * Throws NoSuchElementException for anything but 0, 1 or 2, and reordering the constants
     * changes which number means which level.
     */
    fun from(value: Int) = values().first { it.ordinal == value }
  }
}

/*
 * Formats a list of month numbers as a localized "first - last" range of stand-alone month names.
 */
package org.jalmeno.yar.cycleadvisor.screens.route

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Only the first and last entries are used, and an empty list yields "".
 */
fun getMonthRange(monthRange: List<Int>): String {
  if (monthRange.isEmpty()) {
    return ""
  }
  val calendar = Calendar.getInstance()
  // Day 0 rolls back to the last day of the previous month
  calendar.set(0, monthRange[0], 0)
  // For monthRange[0] = 1, the date set is February day 0, which becomes January 31, so the name
  // is January. Entries are therefore 1-based months.
  val firstMonth =
    SimpleDateFormat("LLLL", Locale.getDefault()).format(calendar.time)
  calendar.set(0, monthRange.last(), 0)
  val lastMonth =
    SimpleDateFormat("LLLL", Locale.getDefault()).format(calendar.time)
  return "$firstMonth - $lastMonth"
}

/*
 * Declares a single-method callback interface whose method takes no arguments and returns nothing.
 */
package org.jalmeno.yar.cycleadvisor.osmand

interface OnOsmandMissingListener {
    fun osmandMissing()
}

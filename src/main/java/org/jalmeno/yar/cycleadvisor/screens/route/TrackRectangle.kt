/*
 * Bounding box of a track, given by two latitude/longitude corners.
 */
package org.jalmeno.yar.cycleadvisor.screens.route

data class TrackRectangle(val fromLat: Double, val fromLon: Double, val tillLat: Double, val tillLon: Double)

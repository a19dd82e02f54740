// Stand-in for OsmAnd's AIDL API (not served by any registry here): a map coordinate.
package net.osmand.aidlapi.map

data class ALatLon(val latitude: Double, val longitude: Double)

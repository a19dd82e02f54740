// Stand-in for OsmAnd's AIDL API (not served by any registry here): a point on a map layer.
package net.osmand.aidlapi.maplayer.point

import net.osmand.aidlapi.map.ALatLon

data class AMapPoint(
    val id: String,
    val shortName: String,
    val fullName: String,
    val typeName: String,
    val color: Int,
    val location: ALatLon,
    val details: List<String>,
    val params: Map<String, String>
)

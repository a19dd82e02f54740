// Stand-in for OsmAnd, another app: the service side of its AIDL interface. It does not draw a
// map; it keeps what it is asked (imported GPX files with their names, the map's location and
// zoom, the navigated GPX, map points by layer, refreshes) so that a run can read it back.
package standin

import android.net.Uri
import net.osmand.aidlapi.IOsmAndAidlInterface
import net.osmand.aidlapi.maplayer.point.AMapPoint

class OsmAndStandIn : IOsmAndAidlInterface.Stub() {
    class MapLocation(val latitude: Double, val longitude: Double, val zoom: Int)

    val importedGpx = mutableMapOf<String, Uri>()
    var mapLocation: MapLocation? = null
    var navigatedGpx: Uri? = null
    val mapPoints = mutableMapOf<String, MutableMap<String, AMapPoint>>()
    var shownPoint: AMapPoint? = null
    var refreshes = 0

    override fun importGpx(gpxUri: Uri, fileName: String, color: String, show: Boolean): Boolean {
        importedGpx[fileName] = gpxUri
        return true
    }

    override fun setMapLocation(latitude: Double, longitude: Double, zoom: Int, rotation: Float, animated: Boolean): Boolean {
        mapLocation = MapLocation(latitude, longitude, zoom)
        return true
    }

    override fun refreshMap(): Boolean {
        refreshes++
        return true
    }

    override fun navigateGpx(gpxUri: Uri, force: Boolean, requestLocationPermission: Boolean): Boolean {
        navigatedGpx = gpxUri
        return true
    }

    override fun addMapPoint(layerId: String, point: AMapPoint): Boolean {
        mapPoints.getOrPut(layerId) { mutableMapOf() }[point.id] = point
        return true
    }

    /** Adds the point and centres the map on it. */
    override fun showMapPoint(layerId: String, point: AMapPoint): Boolean {
        addMapPoint(layerId, point)
        shownPoint = point
        mapLocation = MapLocation(point.location.latitude, point.location.longitude, mapLocation?.zoom ?: 15)
        return true
    }

    override fun toString() = "OsmAnd: imported ${importedGpx.keys}, map at " +
        (mapLocation?.let { "${it.latitude},${it.longitude} zoom ${it.zoom}" } ?: "-") +
        ", navigating ${navigatedGpx ?: "-"}, points ${mapPoints.mapValues { it.value.values.map { p -> p.shortName } }}" +
        ", shown ${shownPoint?.shortName ?: "-"}, refreshes $refreshes"
}

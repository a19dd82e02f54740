/*
 * Turns OsmAnd's AIDL interface into plain calls, each forwarding once to the bound service and
 * yielding false while none is bound. The shared state is the nullable service reference, written
 * by the connection callbacks and by cleanupResources, plus an optional callback run when a usable
 * binder arrives. The bind starts in init, so that callback must be registered before the
 * connection is reported, or that connection runs nothing.
 */
package org.jalmeno.yar.cycleadvisor.osmand

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.IBinder
import net.osmand.aidlapi.IOsmAndAidlInterface
import net.osmand.aidlapi.map.ALatLon
import net.osmand.aidlapi.maplayer.point.AMapPoint

/**
 * OsmAndManager's link to OsmAnd's AIDL service. It binds to the service of the given OsmAnd
 * package as soon as it is built; when that fails, or the bound service is unusable, the missing
 * listener is told. When the service goes away it is dropped, and each call returns false while no
 * service is bound.
 */
class OsmAndAidlHelper(
    private val application: Application,
    private val osmAndPackage: String,
    private val missingListener: OnOsmandMissingListener
) {
    companion object {
        /**
         * The tests use this constant to make the bind fail.
         */
        const val OSMAND_AIDL_SERVICE_ACTION = "net.osmand.aidl.OsmandAidlServiceV2"
    }

    private var service: IOsmAndAidlInterface? = null
    /**
     * Runs on every connection that yields a usable interface, so a reconnect runs it again.
     */
    private var initializedListener: (() -> Unit)? = null

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // asInterface maps a null binder to null, which is then reported as OsmAnd missing.
            service = IOsmAndAidlInterface.Stub.asInterface(binder)
            if (service == null) {
                missingListener.osmandMissing()
            } else {
                initializedListener?.invoke()
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            service = null
        }
    }

    init {
        val intent = Intent(OSMAND_AIDL_SERVICE_ACTION).setPackage(osmAndPackage)
        // When bindService returns false, the listener is called from inside the constructor,
        // before the caller holds this object.
        if (!application.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            missingListener.osmandMissing()
        }
    }

    fun setOsmandInitializedListener(listener: () -> Unit) {
        initializedListener = listener
    }

    /**
     * A false answer from the service itself is passed through as well, so false cannot tell an
     * unbound service from a refused call.
     */
    fun importGpxFromUri(gpxUri: Uri, fileName: String, color: String, show: Boolean) =
        service?.importGpx(gpxUri, fileName, color, show) ?: false

    fun setMapLocation(latitude: Double, longitude: Double, zoom: Int, rotation: Float, animated: Boolean) =
        service?.setMapLocation(latitude, longitude, zoom, rotation, animated) ?: false

    fun refreshMap() = service?.refreshMap() ?: false

    fun navigateGpxFromUri(gpxUri: Uri, force: Boolean, requestLocationPermission: Boolean) =
        service?.navigateGpx(gpxUri, force, requestLocationPermission) ?: false

    fun showMapPoint(
        layerId: String, pointId: String, shortName: String, fullName: String, typeName: String,
        color: Int, location: ALatLon, details: List<String>, params: Map<String, String>
    ) = service?.showMapPoint(
        layerId, AMapPoint(pointId, shortName, fullName, typeName, color, location, details, params)
    ) ?: false

    fun addMapPoint(
        layerId: String, pointId: String, shortName: String, fullName: String, typeName: String,
        color: Int, location: ALatLon, details: List<String>, params: Map<String, String>
    ) = service?.addMapPoint(
        layerId, AMapPoint(pointId, shortName, fullName, typeName, color, location, details, params)
    ) ?: false

    fun cleanupResources() {
        application.unbindService(connection)
        // unbindService does not deliver onServiceDisconnected, so the reference is cleared here,
        // which makes every later call return false.
        service = null
    }
}

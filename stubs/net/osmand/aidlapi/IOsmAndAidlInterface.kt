// Stand-in for OsmAnd's AIDL API (not served by any registry here): the service interface with
// just the calls this app makes. OsmAnd's service returns a Stub from onBind; asInterface turns
// the bound IBinder back into the interface, for a service in this process (the only kind the
// Robolectric host has).
package net.osmand.aidlapi

import android.net.Uri
import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import net.osmand.aidlapi.maplayer.point.AMapPoint

interface IOsmAndAidlInterface : IInterface {
    fun importGpx(gpxUri: Uri, fileName: String, color: String, show: Boolean): Boolean
    fun setMapLocation(latitude: Double, longitude: Double, zoom: Int, rotation: Float, animated: Boolean): Boolean
    fun refreshMap(): Boolean
    fun navigateGpx(gpxUri: Uri, force: Boolean, requestLocationPermission: Boolean): Boolean
    fun addMapPoint(layerId: String, point: AMapPoint): Boolean
    fun showMapPoint(layerId: String, point: AMapPoint): Boolean

    abstract class Stub : Binder(), IOsmAndAidlInterface {
        init {
            attachInterface(this, DESCRIPTOR)
        }

        override fun asBinder(): IBinder = this

        companion object {
            const val DESCRIPTOR = "net.osmand.aidlapi.IOsmAndAidlInterface"

            fun asInterface(binder: IBinder?): IOsmAndAidlInterface? =
                binder?.queryLocalInterface(DESCRIPTOR) as? IOsmAndAidlInterface
        }
    }
}

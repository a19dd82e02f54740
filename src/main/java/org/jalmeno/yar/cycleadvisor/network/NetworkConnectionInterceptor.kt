/*
 * Stops each request before it reaches the network when the device reports no connected active
 * network, and otherwise passes the request on.
 */
package org.jalmeno.yar.cycleadvisor.network

import android.net.ConnectivityManager

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

import org.jalmeno.yar.cycleadvisor.App

class NetworkConnectionInterceptor() : Interceptor {

    /**
     * App.Connectivity.get() runs when NetworkClient first builds the service, so it must be
     * usable by then.
     */
    private val connectivityManager: ConnectivityManager = App.Connectivity.get()

    override fun intercept(chain: Interceptor.Chain): Response {
        val netInfo = connectivityManager.activeNetworkInfo

        // As an IOException subtype, this reaches the caller through the call's ordinary failure
        // path.
        if ((netInfo == null) || (!netInfo.isConnected)) {
            throw NoConnectivityException()
        }

        val builder: Request.Builder = chain.request().newBuilder()

        return chain.proceed(builder.build())
    }
}

/*
 * Signals a request refused because no network was connected.
 */
package org.jalmeno.yar.cycleadvisor.network

import java.io.IOException

class NoConnectivityException : IOException() {
    override val message: String
        get() = "No Internet Connection"

}

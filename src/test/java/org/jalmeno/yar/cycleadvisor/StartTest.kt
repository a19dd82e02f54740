package org.jalmeno.yar.cycleadvisor

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun withoutTokenShowsLoginAndPlayServicesFailure() {
        val activity = launch()
        assertEquals(R.id.loginFragment, destination(activity))
        // No Play services app here: ProviderInstaller fails and the resolvable error shows its dialog.
        assertTrue(texts(activity).any { "Google Play services" in it })
    }

    @Test
    fun withStoredTokenShowsRoutes() {
        preferences.saveAuthToken("token")
        assertEquals(R.id.routesFragment, destination(launch()))
    }
}

package org.jalmeno.yar.cycleadvisor

import android.os.Looper
import androidx.navigation.findNavController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private fun launch(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun withoutTokenShowsLoginAndPlayServicesFailureDialog() {
        val activity = launch()
        assertEquals(R.id.loginFragment, activity.findNavController(R.id.navHostFragment).currentDestination!!.id)
        // No Play services app here: ProviderInstaller fails and the resolvable error shows its dialog.
        assertTrue(ShadowDialog.getShownDialogs().any { it.isShowing && it.javaClass.name.contains("AlertDialog") })
    }

    @Test
    fun withStoredTokenShowsRoutes() {
        PreferencesManager(org.robolectric.RuntimeEnvironment.getApplication()).saveAuthToken("token")
        val activity = launch()
        assertEquals(R.id.routesFragment, activity.findNavController(R.id.navHostFragment).currentDestination!!.id)
    }
}

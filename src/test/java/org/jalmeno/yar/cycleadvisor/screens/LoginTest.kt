/*
 * Drives the sign-in screen of MainActivity under Robolectric for email, Google, Facebook and VK
 * accounts, along with their failure messages. Each test launches the activity through AppTest and
 * acts by clicking a view or handing back a provider result. It then calls Host.settle() and
 * checks the navigation destination, the texts on screen and the stored preferences. Error cases
 * change the network state between attempts, either by editing the server system property and
 * calling resetNetworkClient, or by going offline. Because of that, each later sign-in in the same
 * test meets the new condition.
 */
package org.jalmeno.yar.cycleadvisor.screens

import android.net.ConnectivityManager
import android.view.View
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.internal.Storage
import com.google.android.gms.common.api.CommonStatusCodes
import org.jalmeno.yar.cycleadvisor.AppTest
import org.jalmeno.yar.cycleadvisor.Host
import org.jalmeno.yar.cycleadvisor.MainActivity
import org.jalmeno.yar.cycleadvisor.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LoginTest : AppTest() {
    /**
     * Success means three things together: the routes fragment is showing, a non-blank auth token
     * is saved, and the stored user id matches the account (1 or 2 in these tests).
     */
    private fun assertSignedIn(activity: MainActivity, userId: Int) {
        assertEquals(R.id.routesFragment, destination(activity))
        assertTrue(preferences.getAuthToken().isNotBlank())
        assertEquals(userId, preferences.getUserId())
    }

    /**
     * Clears the active network on the Robolectric ConnectivityManager shadow, so the app sees no
     * connection for the rest of the test.
     */
    private fun goOffline() = shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)

    /**
     * Clicks the view and settles, so the click's work has run before the caller asserts.
     */
    private fun tap(activity: MainActivity, id: Int) {
        activity.findViewById<View>(id).performClick()
        Host.settle()
    }

    @Test
    fun emailSignInStoresTokenAndUserId() {
        val activity = launch()
        signIn(activity)
        assertSignedIn(activity, 1)
    }

    @Test
    fun emailSignInErrors() {
        val activity = launch()
        // A wrong password keeps the user on the login fragment and shows the credential error.
        signIn(activity, password = "wrong")
        assertEquals(R.id.loginFragment, destination(activity))
        assertTrue("Incorrect email or password" in texts(activity))

        // Appending "missing/" to the server base makes the sign-in request hit a path answered
        // with 404. resetNetworkClient follows each property change so the next signIn uses the
        // new value.
        System.setProperty("cycleadvisor.server", System.getProperty("cycleadvisor.server") + "missing/")
        resetNetworkClient()
        signIn(activity)
        assertTrue("Authorization error: Not Found (404)" in texts(activity))

        // Hosts under the reserved ".invalid" domain never resolve, so the request fails before
        // any answer and the app reports a silent server.
        System.setProperty("cycleadvisor.server", "http://unknown-host.invalid/")
        resetNetworkClient()
        signIn(activity)
        assertTrue("The server is not responding" in texts(activity))

        goOffline()
        signIn(activity)
        // The offline check comes last, because goOffline is never undone in this test.
        assertTrue("No internet connection" in texts(activity))
        // None of the four failed attempts stored a token.
        assertTrue(preferences.getAuthToken().isBlank())
    }

    @Test
    fun googleSignInSendsServerAuthCode() {
        val activity = launch()
        tap(activity, R.id.google_sign_in_button)
        // Returns a Google sign-in result carrying the server auth code "google-code-ann", which
        // the server accepts as user 1.
        Host.returnResult(activity, Host.googleSignInResult("google-code-ann"))
        Host.settle()
        assertSignedIn(activity, 1)
    }

    @Test
    fun googleSignInFailures() {
        val activity = launch()
        // Each pair maps a Google status code to the message shown; these results carry a null
        // code.
        for ((status, message) in listOf(CommonStatusCodes.INVALID_ACCOUNT to "Google sign-in failed",
                CommonStatusCodes.NETWORK_ERROR to "No internet connection",
                CommonStatusCodes.TIMEOUT to "The server is not responding")) {
            tap(activity, R.id.google_sign_in_button)
            Host.returnResult(activity, Host.googleSignInResult(null, status))
            Host.settle()
            assertTrue(message, message in texts(activity))
        }
        // A code the server refuses shows the error and signs out of Google.
        tap(activity, R.id.google_sign_in_button)
        val refused = Host.googleSignInResult("unknown-code")
        // The refused account is first saved in Google Sign-In storage, so the assertNull below
        // shows that the app signed out rather than that nobody was signed in.
        Storage.getInstance(app).saveDefaultGoogleSignInAccount(
            refused.getParcelableExtra("googleSignInAccount")!!, GoogleSignInOptions.DEFAULT_SIGN_IN)
        Host.returnResult(activity, refused)
        Host.settle()
        assertTrue("Incorrect email or password" in texts(activity))
        assertEquals(R.id.loginFragment, destination(activity))
        assertNull(GoogleSignIn.getLastSignedInAccount(app))
    }

    @Test
    fun facebookSignInSendsRedirectCode() {
        val activity = launch()
        tap(activity, R.id.facebook_sign_in_button)
        // Returns the provider page the app opened and answers it with a redirect carrying the
        // code; the page prefix shows which provider was chosen.
        val page = Host.redirectProviderPage(activity, "https://app-host.example/en/facebook_auth?code=facebook-code-ann")
        Host.settle()
        assertTrue(page!!.startsWith("https://www.facebook.com/"))
        assertSignedIn(activity, 1)
    }

    @Test
    fun vkSignInSendsRedirectCode() {
        val activity = launch()
        tap(activity, R.id.vk_sign_in_button)
        val page = Host.redirectProviderPage(activity, "https://app-host.example/en/vk_auth?code=vk-code-bob")
        Host.settle()
        assertTrue(page!!.startsWith("https://oauth.vk.com/"))
        // The VK code for bob belongs to user 2, not user 1.
        assertSignedIn(activity, 2)
    }

    @Test
    fun providerSignInFailures() {
        val activity = launch()
        tap(activity, R.id.vk_sign_in_button)
        // An empty code parameter gives a failure message naming the provider.
        Host.redirectProviderPage(activity, "https://app-host.example/en/vk_auth?code=")
        Host.settle()
        assertTrue("VK sign-in failed" in texts(activity))

        tap(activity, R.id.facebook_sign_in_button)
        Host.redirectProviderPage(activity, "https://app-host.example/en/facebook_auth?code=")
        Host.settle()
        assertTrue("Facebook sign-in failed" in texts(activity))

        goOffline()
        tap(activity, R.id.facebook_sign_in_button)
        assertTrue("No internet connection" in texts(activity))
        // Offline, the button shows the message and starts no activity for a result, so no
        // provider page is opened.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }
}

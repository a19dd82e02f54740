/*
 * Shows a WebView with the OAuth authorization page of the provider named in the AUTH_PROVIDER
 * extra, and hands the authorization code back to the caller under EXTRA_AUTH_CODE. Each
 * navigation request passes through handleAuthRequest. When a URL starts with either provider's
 * redirect URI, that method reads the code query parameter, sets it as the result and finishes. A
 * load error sets an empty code but leaves the activity open. The result code is RESULT_OK in
 * every case, so the caller can tell success only by whether the code is empty.
 */
package org.jalmeno.yar.cycleadvisor

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

class AuthWebActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_AUTH_CODE = "auth_code"
        const val AUTH_PROVIDER = "auth_provider"

        const val VK_PROVIDER_NAME = "vk"
        const val FB_PROVIDER_NAME = "facebook"
    }

    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                handleAuthRequest(request)
                // The default return value lets the WebView load the URL itself, so the redirect
                // check runs only as a side effect.
                return super.shouldOverrideUrlLoading(view, request)
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // The activity isn't finished here, so a later redirect can still replace this
                // empty code with a real one.
                setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_AUTH_CODE, ""))
                super.onReceivedError(view, request, error)
            }
        }

        setContentView(webView)

        // Any other value, or a missing extra, loads nothing and leaves a blank WebView.
        when (intent.getStringExtra(AUTH_PROVIDER)) {
            VK_PROVIDER_NAME -> webView.loadUrl(VK.AUTH_URL)
            FB_PROVIDER_NAME -> webView.loadUrl(FB.AUTH_URL)
        }
    }

    private fun handleAuthRequest(request: WebResourceRequest) {
        // Both redirect prefixes are checked whichever provider was opened, and a prefix match
        // lets any query string follow the path.
        if (request.url.toString().startsWith(FB.REDIRECT_URI) || request.url.toString().startsWith(VK.REDIRECT_URI)) {
            // If the code parameter is absent, as when the user denies access, the code is empty
            // and the caller shows that the sign-in failed.
            val code = Uri.parse(request.url.toString()).getQueryParameter("code").orEmpty()
            setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_AUTH_CODE, code))
            finish()
        }
    }

    private object VK {
        const val APP_ID = "YOUR_VK_APP_ID"
        const val REDIRECT_URI = "https://app-host.example/en/vk_auth"
        const val DISPLAY = "mobile"

        /**
         * Built once, when the object is first used.
         */
        val AUTH_URL = String.format(
            "https://oauth.vk.com/authorize?client_id=%s&redirect_uri=%s&scope=4194304&display=%s",
            APP_ID, REDIRECT_URI, DISPLAY
        )
    }

    private object FB {
        const val APP_ID = "YOUR_FACEBOOK_APP_ID"
        const val REDIRECT_URI = "https://app-host.example/en/facebook_auth"
        const val STATE_SUCCESS = "success"

        val AUTH_URL = String.format(
            "https://www.facebook.com/v7.0/dialog/oauth?client_id=%s&redirect_uri=%s&state=%s",
            APP_ID, REDIRECT_URI, STATE_SUCCESS
        )
    }
}

/*
 * Drives the login screen: it signs the user in to the Cycle Advisor server with an email and
 * password, or with a code from Facebook, VK or Google, then fetches the account and stores the
 * user id. Every login request shares the callback from createAuthCallback. On success that
 * callback stores the returned token and then calls loadUserAccountInfo. That request reads the
 * token back from PreferencesManager, and its callback raises eventAuthenticationFinish. Results
 * reach the screen through LiveData fields. The screen clears each event flag through the matching
 * on*Complete method.
 */
package org.jalmeno.yar.cycleadvisor.screens.login

import android.app.Application
import android.content.Context
import android.content.Intent

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.gson.Gson

import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.HashMap
import java.util.Locale

import org.jalmeno.yar.cycleadvisor.App
import org.jalmeno.yar.cycleadvisor.ConnectionViewModel
import org.jalmeno.yar.cycleadvisor.PreferencesManager
import org.jalmeno.yar.cycleadvisor.R
import org.jalmeno.yar.cycleadvisor.network.NetworkClient
import org.jalmeno.yar.cycleadvisor.network.NoConnectivityException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * View model for the login screen
 */
class LoginViewModel(application: Application) :
    ConnectionViewModel(application) {

    companion object {
        // Client id used to request the server auth code from Google
        private const val OAUTH_GOOGLE_CLIENT_ID =
            "YOUR_OAUTH_CLIENT_ID.apps.googleusercontent.com"
    }

    /**
     * Created on first use from the application context, so nothing ties it to a particular
     * Activity.
     */
    private val preferenceManager: PreferencesManager by lazy {
        PreferencesManager(App.context)
    }

    /**
     * Prepared settings for Google sign in
     */
    val googleSignInOptions: GoogleSignInOptions = GoogleSignInOptions
        .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
        .requestServerAuthCode(OAUTH_GOOGLE_CLIENT_ID)
        .requestEmail()
        .build()

    /**
     * Starts with the token already stored in preferences, so observers get the saved session
     * before any new login runs.
     */
    private val _authToken: MutableLiveData<String> =
        MutableLiveData(preferenceManager.getAuthToken())
    val authToken: LiveData<String>
        get() = _authToken

    /**
     * Event flags stay true until the screen calls the matching on*Complete method. An observer
     * that attaches later therefore sees false rather than an event it already handled.
     */
    private val _eventAuthenticationFinish: MutableLiveData<Boolean> = MutableLiveData(false)
    val eventAuthenticationFinish: LiveData<Boolean>
        get() = _eventAuthenticationFinish

    /**
     * An empty string means there is no error to show. Each login request and each successful
     * account load resets it to empty.
     */
    private val _errorMessage: MutableLiveData<String> = MutableLiveData("")
    val errorMessage: LiveData<String>
        get() = _errorMessage

    private val _eventGoogleAccountInvalid: MutableLiveData<Boolean> = MutableLiveData(false)
    val eventGoogleAccountInvalid: LiveData<Boolean>
        get() = _eventGoogleAccountInvalid

    private val _eventGoogleSignOut: MutableLiveData<Boolean> = MutableLiveData(false)
    val eventGoogleSignOut: LiveData<Boolean>
        get() = _eventGoogleSignOut

    /**
     * Method to start authorisation via Google
     */
    fun googleSignIn(context: Context): Intent {
        // Builds a client from the shared options on every call. The caller launches the returned
        // intent, and its result should be passed to handleGoogleSignIn.
        val googleSignInClient = GoogleSignIn.getClient(context, googleSignInOptions)
        return googleSignInClient.signInIntent
    }

    /**
     * Method to login into Cycle Advisor Server via CA credentials
     *
     * @param email The email user entered
     * @param password The password user entered
     */
    fun login(email: String, password: String) {
        // Clears the previous error before the request so a stale message isn't shown while it
        // runs.
        clearErrorMessage()
        NetworkClient
            .cycleAdvisorService
            .login(email, password)
            .enqueue(createAuthCallback())
    }

    /**
     * Login into Cycle Advisor Server via Facebook
     *
     * @param authCode The authorisation code received from Facebook
     */
    fun loginViaFacebook(authCode: String) {
        clearErrorMessage()
        NetworkClient
            .cycleAdvisorService
            .loginViaFacebook(authCode)
            .enqueue(createAuthCallback())
    }

    /**
     * Save received authentication token
     *
     * @param authToken The authentication token to save
     */
    fun saveAuthToken(authToken: String) {
        preferenceManager.saveAuthToken(authToken)
    }

    /**
     * Handle the Google account received after the sign in activity finished
     * and send its server auth code to the Cycle Advisor Server
     *
     * @param intent The result intent of the Google sign in activity
     */
    fun handleGoogleSignIn(intent: Intent) {
        // getResult throws ApiException when the sign-in activity reports a failure, so status
        // codes are handled in the catch block.
        try {
            val signedInAccount = GoogleSignIn
                .getSignedInAccountFromIntent(intent)
                .getResult(ApiException::class.java)

            // Only the server auth code goes to the server, not the Google token. Obtaining it
            // depends on requestServerAuthCode in googleSignInOptions.
            if (signedInAccount != null) {
                NetworkClient
                    .cycleAdvisorService
                    .loginViaGoogle(signedInAccount.serverAuthCode.toString())
                    .enqueue(createAuthCallback())
            } else {
                _eventGoogleAccountInvalid.value = true
            }
        } catch (apiException: ApiException) {
            // INVALID_ACCOUNT, NETWORK_ERROR, INTERRUPTED and TIMEOUT each set one event. Any
            // other status code changes no field. The network and timeout events are inherited
            // from ConnectionViewModel.
            when (apiException.statusCode) {
                CommonStatusCodes.INVALID_ACCOUNT -> {
                    _eventGoogleAccountInvalid.value = true
                }
                CommonStatusCodes.NETWORK_ERROR -> {
                    _eventNoInternetConnection.value = true
                }
                CommonStatusCodes.INTERRUPTED, CommonStatusCodes.TIMEOUT -> {
                    _eventTimeoutConnection.value = true
                }
            }
        }
    }

    /**
     * Send request to authenticate user on CA server via VK
     *
     * @param authCode The authorization code received from VK
     */
    fun loginViaVK(authCode: String) {
        clearErrorMessage()
        NetworkClient
            .cycleAdvisorService
            .loginViaVK(authCode)
            .enqueue(createAuthCallback())
    }

    /**
     * The Authorization value is the stored token as is, with no scheme prefix added here.
     * Accept-Language is the default locale's language code, for example "en".
     */
    private fun createRequestHeader(): HashMap<String, String> {
        val authorizationKey = "Authorization"
        val acceptKey = "Accept-Language"

        val headerData = hashMapOf<String, String>()
        headerData[authorizationKey] = preferenceManager.getAuthToken()
        headerData[acceptKey] = Locale.getDefault().language

        return headerData
    }

    /**
     * Load user account info and save the user id locally
     */
    fun loadUserAccountInfo() {
        // Must run after the token is saved, because createRequestHeader reads it from preferences
        // and not from authToken.
        NetworkClient
            .cycleAdvisorService
            .accountInfo(createRequestHeader())
            .enqueue(accountInfoCallback())
    }

    /**
     * On Android, Retrofit delivers these callbacks on the main thread, which is why
     * LiveData.value can be set directly.
     */
    private fun createAuthCallback(): Callback<String> {
        return object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                if (response.isSuccessful) {
                    // Save the token
                    _authToken.value = Gson().fromJson(
                        response.body(),
                        HashMap::class.java
                    )["auth_token"] as String?
                    preferenceManager.saveAuthToken(authToken.value.toString())
                    // The token is written to preferences first, and only then is
                    // loadUserAccountInfo called so its header carries the new token.
                    loadUserAccountInfo()
                } else {
                    handleAuthenticationError(response)
                    // Google logins are recognised by "google" appearing in the request URL. A
                    // rejected Google login raises eventGoogleSignOut so the screen can drop the
                    // Google session.
                    val requestUrl = response.raw().request().url().toString()
                    if (requestUrl.contains("google"))
                        _eventGoogleSignOut.value = true
                }
            }

            /**
             * A failure that is neither a NoConnectivityException nor a timeout or unknown host
             * changes nothing.
             */
            override fun onFailure(call: Call<String>, t: Throwable) {
                if (t is NoConnectivityException) {
                    _eventNoInternetConnection.value = true
                }
                if (t is SocketTimeoutException || t is UnknownHostException) {
                    _eventTimeoutConnection.value = true
                }
            }
        }
    }

    private fun accountInfoCallback(): Callback<String> {
        return object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                if (response.isSuccessful) {
                    clearErrorMessage()
                    // Expects a body like {"user": {"id": 42}}. If user or id is missing,
                    // JSONObject throws a JSONException.
                    val userId = JSONObject(response.body().toString())
                        .getJSONObject("user")
                        .getInt("id")
                    preferenceManager.saveUserId(userId)
                    _eventAuthenticationFinish.value = true
                } else {
                    // The error text is formatted with the HTTP reason phrase and the status code,
                    // for example "Not Found" and 404.
                    _errorMessage.value = App.StringsRes.get(
                        R.string.authorization_error_message,
                        response.message(), response.code()
                    )
                }
            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                if (t is NoConnectivityException) {
                    _eventNoInternetConnection.value = true
                }
                if (t is SocketTimeoutException || t is UnknownHostException) {
                    _eventTimeoutConnection.value = true
                }
            }
        }
    }

    private fun clearErrorMessage() {
        _errorMessage.value = ""
    }

    private fun handleAuthenticationError(error: Response<String>) {
        when (error.code()) {
            // A 401 shows the wrong-credentials text. Any other code, such as 500, shows the
            // generic message built from the reason phrase and the code.
            401 -> {
                _errorMessage.value = App.StringsRes.get(R.string.incorrect_email_or_password)
            }
            else -> {
                _errorMessage.value = App.StringsRes.get(
                    R.string.authorization_error_message,
                    error.message(), error.code()
                )
            }
        }
    }

    /**
     * The screen calls this after navigating away, so the finish event fires only once.
     */
    fun onAuthenticationFinishComplete() {
        _eventAuthenticationFinish.value = false
    }

    fun onGoogleAccountInvalidComplete() {
        _eventGoogleAccountInvalid.value = false
    }

    fun onGoogleSignOutComplete() {
        _eventGoogleSignOut.value = false
    }
}

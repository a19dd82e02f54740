/*
 * Builds the one Retrofit service that all callers share. It uses an OkHttp client with the
 * connectivity check and 30-second timeouts, and the scalars converter so that bodies stay
 * Strings. The server address is read only once, when the service is first created.
 */
package org.jalmeno.yar.cycleadvisor.network

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory

object NetworkClient {
    private const val SERVER_ADDRESS = "https://bike-routes.example/"

    /**
     * The system property cycleadvisor.server, when set, points the app at another server.
     */
    val serverAddress: String
        get() = System.getProperty("cycleadvisor.server", SERVER_ADDRESS)

    @Volatile
    private var INSTANCE: CycleAdvisorService? = null

    /**
     * The whole check-and-create runs under the object's lock, so concurrent first callers build a
     * single service, and later calls still take the lock.
     */
    val cycleAdvisorService: CycleAdvisorService
        get() = synchronized(this) {
            INSTANCE ?: createCycleAdvisorService().also { INSTANCE = it }
        }

    private fun createCycleAdvisorService(): CycleAdvisorService {
        val clientBuilder = OkHttpClient.Builder()
            .addInterceptor(NetworkConnectionInterceptor())
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)

        // Retrofit rejects a base URL that does not end in '/', and that slash lets the relative
        // 'api/...' paths resolve beneath it.
        return Retrofit.Builder()
            .client(clientBuilder.build())
            .baseUrl(serverAddress)
            .addConverterFactory(ScalarsConverterFactory.create())
            .build()
            .create(CycleAdvisorService::class.java)
    }
}

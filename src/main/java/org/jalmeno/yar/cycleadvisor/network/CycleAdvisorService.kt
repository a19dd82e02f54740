/*
 * Declares the route server's Retrofit endpoints, each returning an unexecuted Call whose body
 * arrives as a raw String for the caller to parse. The login calls take credentials or a provider
 * code, and the other calls take headers the caller builds through a HeaderMap, which is where any
 * authorization must be supplied.
 */
package org.jalmeno.yar.cycleadvisor.network

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface CycleAdvisorService {
    /**
     * The credentials go in the form body, so no URL, and no log of one, holds the password.
     */
    @FormUrlEncoded
    @POST("api/auth/login")
    fun login(
        @Field("email") email: String,
        @Field("password") password: String
    ): Call<String>

    /**
     * The three OAuth logins differ only in path, and each sends the provider's code as the
     * auth_code query parameter.
     */
    @POST("api/oauth/facebook")
    fun loginViaFacebook(
        @Query("auth_code") code: String
    ): Call<String>

    @POST("api/oauth/google")
    fun loginViaGoogle(
        @Query("auth_code") code: String
    ): Call<String>

    @POST("api/oauth/vk")
    fun loginViaVK(
        @Query("auth_code") code: String
    ): Call<String>

    @GET("api/account_info")
    fun accountInfo(@HeaderMap headers: Map<String, String?>): Call<String>

    /**
     * Retrofit keeps the fixed text, names and map parameters and appends the four bounds after
     * them, as in ...&map=true&from_lat=55.7&from_long=37.5&till_lat=55.8&till_long=37.7.
     */
    @GET("api/tourism_objects?text=&names=true&map=true")
    fun loadNearbyObjects(
        @HeaderMap options: Map<String, String?>,
        @Query("from_lat") from_lat: Double,
        @Query("from_long") from_long: Double,
        @Query("till_lat") till_lat: Double,
        @Query("till_long") till_long: Double
    ): Call<String>

    @GET("api/favorites/tracks")
    fun favoritesTracks(
        @HeaderMap options: Map<String, String?>
    ): Call<String>

    @GET("api/users/{id}/tracks")
    fun ownedTracks(@HeaderMap options: Map<String, String?>,  @Path("id") userId: Int): Call<String>

    /**
     * Takes the same header map and user id as ownedTracks.
     */
    @GET("api/users/{id}/tracks_timestamp")
    fun retrieveTracksUpdateTimestamp(@HeaderMap options: Map<String, String?>,  @Path("id") userId: Int): Call<String>
}

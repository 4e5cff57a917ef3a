/*
 * Retrofit interface for the two server calls. Each returns a Single that emits one parsed answer
 * or an error: one call reads a user's attribution, the other posts an event.
 */
package ir.dorravo.network

import io.reactivex.rxjava3.core.Single
import ir.dorravo.AttributionData
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

internal interface ApiClient {
    @GET("apps/{appId}/users/{userId}/attribution")
    fun getAttribution(@Path("appId") appId: String, @Path("userId") userId: String): Single<AttributionData>

    /** Null headers are left out; the answer carries the user id. */
    @POST("apps/{appId}/events")
    fun sendEvent(
        @Path("appId") appId: String,
        @Body event: Map<String, @JvmSuppressWildcards Any>,
        @Header("X-Signature") signature: String?,
        @Header("X-SDK-Start-Time") sdkStartTime: Long?
    ): Single<Map<String, Any>>
}

/*
 * Builds one Retrofit ApiClient per courier from the manifest's metrix_baseUrl. It converts JSON
 * with Moshi and subscribes calls on the io scheduler captured at construction. The value must be
 * present, or the !! throws during initialize, and Retrofit rejects a base URL whose path lacks a
 * trailing slash.
 */
package ir.dorravo.network

import io.reactivex.rxjava3.schedulers.Schedulers
import ir.dorravo.UserIdManager
import ir.dorravo.utils.ManifestReader
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory
import javax.inject.Inject

internal class NetworkCourier @Inject constructor(manifestReader: ManifestReader, userIdManager: UserIdManager) {
    val idProvider = IdProvider(userIdManager)

    /** The server is the app's meta-data `metrix_baseUrl`; calls run off the main thread. */
    private val apiClient = Retrofit.Builder()
        .baseUrl(manifestReader.getMetaString("metrix_baseUrl", null)!!)
        .addConverterFactory(MoshiConverterFactory.create())
        .addCallAdapterFactory(RxJava3CallAdapterFactory.createWithScheduler(Schedulers.io()))
        .build()
        .create(ApiClient::class.java)

    fun apiClient(): ApiClient = apiClient
}

/**
 * Asks UserIdManager on every call, so each event gets the id current at send time.
 */
internal class IdProvider(private val userIdManager: UserIdManager) {
    fun getId() = userIdManager.getUserId()
}

/*
 * Sends session start and token events. Each event carries the current user id and, once the SDK
 * is signed, a hash and the SDK start time as headers. The user id in the answer goes to
 * UserIdManager, and a failure is only logged.
 */
package ir.dorravo.messaging

import ir.dorravo.SdkSignatureManager
import ir.dorravo.UserIdManager
import ir.dorravo.core.MetrixConfig
import ir.dorravo.network.NetworkCourier
import ir.dorravo.utils.log.MetrixLog
import ir.dorravo.utils.rx.RxHelper
import javax.inject.Inject

internal class EventCourier @Inject constructor(
    private val networkCourier: NetworkCourier,
    private val userIdManager: UserIdManager,
    private val sdkSignatureManager: SdkSignatureManager,
) {
    /**
     * Fixed at construction and used in every hash and every start time header.
     */
    private val sdkStartTime = System.currentTimeMillis()

    fun onSessionStart() = sendEvent(mapOf("type" to "session_start"))

    fun onMetrixTokenReceived(token: String) = sendEvent(mapOf("type" to "metrix_token", "token" to token))

    /** Sends the event with the user id, signed once the SDK is; the answer's user id is kept. */
    private fun sendEvent(event: Map<String, Any>) {
        // Appended last, so the JSON puts type first and userId last; before the server has given
        // an id it reads {"type":"session_start","userId":""}.
        val fullEvent = event + ("userId" to networkCourier.idProvider.getId())
        val signature = if (sdkSignatureManager.isSigned) sdkSignatureManager.computeHash(fullEvent, sdkStartTime) else null
        RxHelper.subscribe(
            networkCourier.apiClient().sendEvent(MetrixConfig.appId, fullEvent, signature, sdkStartTime.takeIf { signature != null }),
            { throwable -> MetrixLog.logger.infoWithThrowable("Event", "Failed to send event", throwable, "Event" to event) },
            { response -> userIdManager.setUserId(response["userId"] as String?) }
        )
    }
}

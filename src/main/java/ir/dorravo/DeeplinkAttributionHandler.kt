/*
 * Reads a metrix_token query parameter from a launching deep link, hands it to the event courier
 * and clears the retrieved flag so that attribution is requested again.
 */
package ir.dorravo

import android.net.Uri
import ir.dorravo.utils.log.MetrixLog

internal class DeeplinkAttributionHandler(
    private val attributionManager: AttributionManager,
) : (Uri) -> Unit {
    override fun invoke(deepLink: Uri) {
        MetrixLog.logger.debug("Attribution", "Triggering re-attribution due to deeplink launch.", "uri" to deepLink.toString())
        MetrixLog.logger.debug("Attribution", "Extracting metrix token and calling for re-attribution", "uri" to deepLink.toString())
        val token =
            if (deepLink.isOpaque) null else deepLink.getQueryParameter("metrix_token")
        if (token != null) {
            attributionManager.eventCourier.onMetrixTokenReceived(token)
            attributionManager.attributionRetrieved = false
        }
    }
}

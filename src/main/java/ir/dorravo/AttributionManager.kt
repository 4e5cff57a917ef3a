/*
 * Fetches the install attribution for the current user id, stores it, and reports it to a
 * registered listener. initialize registers a deeplink handler and subscribes to the lifecycle
 * state subject. Each true state that arrives while no attribution is stored starts
 * requestAttribution on the CPU scheduler. A failed request or a NOT_ATTRIBUTED_YET answer calls
 * scheduleRetry, which chains further requests after growing delays. The retrieved flag and data
 * are backed by MetrixStorage, and DeeplinkAttributionHandler clears the flag to allow a new
 * request.
 */
package ir.dorravo

import ir.dorravo.core.MetrixConfig
import ir.dorravo.core.MetrixLifecycle
import ir.dorravo.core.MetrixSchedulers
import ir.dorravo.core.MetrixUtils
import ir.dorravo.lifecycle.AppLifecycleListener
import ir.dorravo.lifecycle.ProcessStateHolder
import ir.dorravo.messaging.EventCourier
import ir.dorravo.network.NetworkCourier
import ir.dorravo.utils.ApplicationInfoHelper
import ir.dorravo.utils.MetrixStorage
import ir.dorravo.utils.TimedDelay
import ir.dorravo.utils.log.MetrixLog
import ir.dorravo.utils.rx.RxHelper
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlin.math.pow

internal class AttributionManager @Inject constructor(
    private val metrixLifecycle: MetrixLifecycle,
    private val networkCourier: NetworkCourier,
    val eventCourier: EventCourier,
    private val applicationInfoHelper: ApplicationInfoHelper,
    private val appLifecycleListener: AppLifecycleListener,
    metrixStorage: MetrixStorage,
) {
    /**
     * Once true, later state events request nothing more; it is only set true after a final status
     * arrives.
     */
    private val attributionRetrievedStorage = metrixStorage.storedBoolean("attribution_captured", false)
    var attributionRetrieved by attributionRetrievedStorage
    private val attributionDataStorage =
        metrixStorage.storedObject("attribution_data", AttributionData(), AttributionData::class.java)
    var attributionData by attributionDataStorage
    /**
     * Kept only in memory; each scheduled retry raises it, and it is the exponent of the retry
     * delay.
     */
    private var retryCount = 0
    var attributionListener: OnAttributionChangeListener? = null

    /**
     * Re-attributes on a deep link, and requests the attribution each time a user id is available
     * while none is retrieved.
     */
    fun initialize() {
        appLifecycleListener.registerDeeplinkHandler(DeeplinkAttributionHandler(this))
        // Only true states pass while nothing is retrieved, so false states start no request.
        metrixLifecycle.stateSubject.observeOn(MetrixSchedulers.cpuThread)
            .filter { it && !attributionRetrieved }
            .subscribe { requestAttribution() }
    }

    private fun requestAttribution() {
        MetrixLog.logger.info("Attribution", "Requesting for attribution info", "Retry count" to retryCount)
        RxHelper.subscribe(
            networkCourier.apiClient()
                .getAttribution(MetrixConfig.appId, networkCourier.idProvider.getId())
                .observeOn(MetrixSchedulers.cpuThread),
            { throwable ->
                MetrixLog.logger.infoWithThrowable(
                    "Attribution",
                    "Failed to retrieve attribution info. Scheduling a retry",
                    throwable,
                    "Retry count" to retryCount
                )
                scheduleRetry()
            },
            { attributionData ->
                MetrixLog.logger.info(
                    "Attribution",
                    "User attribution info retrieved",
                    "Attribution Info" to attributionData
                )
                // A NOT_ATTRIBUTED_YET answer is not stored, so the flag stays false and the
                // listener below receives the previously stored data.
                if (attributionData.attributionStatus == AttributionStatus.NOT_ATTRIBUTED_YET) {
                    scheduleRetry()
                } else {
                    attributionRetrieved = true
                    this@AttributionManager.attributionData = attributionData
                }
                val listener = attributionListener
                // The listener is called on the main thread only while the process is in the
                // foreground; otherwise it gets stored data when it is set, and only if
                // attribution was retrieved.
                if (ProcessStateHolder.isInForeground && listener != null) {
                    MetrixUtils.postOnMain {
                        listener.onAttributionChanged(this@AttributionManager.attributionData)
                    }
                }
            })
    }

    fun scheduleRetry() {
        retryCount += 1
        // The delay is 10 to the power of retryCount seconds, so the first retry waits 10 s, the
        // second 100 s and the third 1000 s.
        MetrixUtils.schedule(TimedDelay(10.0.pow(retryCount.toDouble()).toLong(), TimeUnit.SECONDS)) {
            requestAttribution()
        }
    }
}

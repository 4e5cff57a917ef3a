package ir.dorravo

import ir.dorravo.core.MetrixUtils

/**
 * Sets the attribution listener on [attributionManager] and, if attribution was already retrieved,
 * notifies the listener on the main thread.
 */
internal class AttributionListenerSetter(
    private val attributionManager: AttributionManager,
    private val listener: OnAttributionChangeListener
) : () -> Unit {
    override fun invoke() {
        // Registering first means later results reach the listener through AttributionManager.
        attributionManager.attributionListener = listener
        val pendingCallback = attributionManager.attributionListener
        // Replays only a completed attribution; otherwise the listener waits for the next
        // successful request.
        if (attributionManager.attributionRetrieved && pendingCallback != null) {
            MetrixUtils.postOnMain {
                // The data is read when the posted task runs, not when it is posted.
                pendingCallback.onAttributionChanged(attributionManager.attributionData)
            }
        }
    }
}

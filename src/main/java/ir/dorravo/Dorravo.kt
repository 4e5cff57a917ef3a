/*
 * Builds the SDK's objects by hand on the first initialize call for an application, and offers the
 * two listener setters. initialize sets up storage and the manifest reader and loads the manifest
 * configuration. It then builds the user id, network, event and attribution parts, registers the
 * activity callbacks, initializes attribution and sends the session start event. The setters queue
 * their work on the single cpu thread, but they read the lateinit managers at once, so calling
 * either one before initialize throws.
 */
package ir.dorravo

import android.app.Application
import android.content.Context
import ir.dorravo.core.LegacySupport
import ir.dorravo.core.MetrixLifecycle
import ir.dorravo.core.MetrixSchedulers
import ir.dorravo.lifecycle.AppLifecycleListener
import ir.dorravo.messaging.EventCourier
import ir.dorravo.network.NetworkCourier
import ir.dorravo.utils.ApplicationInfoHelper
import ir.dorravo.utils.ManifestReader
import ir.dorravo.utils.MetrixStorage

/** The SDK's start: the app calls [initialize], then sets its listeners. */
object Dorravo {
    private var application: Application? = null
    private lateinit var attributionManager: AttributionManager
    private lateinit var userIdManager: UserIdManager

    /** Builds the SDK once for the app and starts its session; the manifest's exceptions reach the app. */
    @JvmStatic
    fun initialize(context: Context) {
        val app = context.applicationContext as Application
        // application is set only after every step succeeds, so a call that threw, for example on
        // a blank app id, runs in full again next time.
        if (app === application) return
        val metrixStorage = MetrixStorage(app)
        val metrixLifecycle = MetrixLifecycle()
        val manifestReader = ManifestReader(app)
        val sdkSignatureManager = SdkSignatureManager(metrixStorage)
        // Runs before any network part is built, so a bad manifest throws before any request is
        // sent.
        ManifestInitializer(manifestReader, UserConfiguration(), sdkSignatureManager).load()
        userIdManager = UserIdManager(metrixLifecycle, LegacySupport(), metrixStorage)
        val networkCourier = NetworkCourier(manifestReader, userIdManager)
        val eventCourier = EventCourier(networkCourier, userIdManager, sdkSignatureManager)
        val appLifecycleListener = AppLifecycleListener()
        attributionManager = AttributionManager(
            metrixLifecycle, networkCourier, eventCourier, ApplicationInfoHelper(app), appLifecycleListener, metrixStorage
        )
        app.registerActivityLifecycleCallbacks(appLifecycleListener)
        attributionManager.initialize()
        eventCourier.onSessionStart()
        application = app
    }

    @JvmStatic
    fun setOnAttributionChangedListener(listener: OnAttributionChangeListener) {
        MetrixSchedulers.cpuThread.scheduleDirect(AttributionListenerSetter(attributionManager, listener))
    }

    @JvmStatic
    fun setUserIdListener(listener: UserIdListener) {
        MetrixSchedulers.cpuThread.scheduleDirect(UserIdListenerSetter(userIdManager, listener))
    }
}

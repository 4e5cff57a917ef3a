/*
 * Activity callbacks that pass each created activity's intent data URI to every registered deep
 * link handler, and that record foreground state in ProcessStateHolder on resume and pause.
 */
package ir.dorravo.lifecycle

import android.app.Activity
import android.app.Application
import android.net.Uri
import android.os.Bundle
import javax.inject.Inject

internal class AppLifecycleListener @Inject constructor() : Application.ActivityLifecycleCallbacks {
    private val deeplinkHandlers = mutableListOf<(Uri) -> Unit>()

    fun registerDeeplinkHandler(handler: (Uri) -> Unit) {
        deeplinkHandlers += handler
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // Handlers run in registration order. A handler registered after an activity was created
        // never sees that activity's URI, and an intent without data calls no handler.
        activity.intent?.data?.let { uri -> deeplinkHandlers.forEach { it(uri) } }
    }

    override fun onActivityResumed(activity: Activity) {
        ProcessStateHolder.isInForeground = true
    }

    override fun onActivityPaused(activity: Activity) {
        ProcessStateHolder.isInForeground = false
    }

    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}

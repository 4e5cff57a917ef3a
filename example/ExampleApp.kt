// The README's example: the app's part, under Robolectric, against the stand-in server of stubs/.
package example

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import ir.dorravo.AttributionStatus
import ir.dorravo.Dorravo
import okhttp3.mockwebserver.MockWebServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.AttributionServer

/**
 * Robolectric supplies the application, the activities and the main looper that this test drives.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {
    /**
     * Filled by the attribution listener and polled by waitUntil; an entry may be null when the
     * answer is not yet attributed.
     */
    private val attributions = mutableListOf<AttributionStatus?>()

    /** Runs the callbacks that reach the main thread until [done], for 30 s at most. */
    private fun waitUntil(done: () -> Boolean) = repeat(300) {
        // Runs whatever has been posted to the main looper, so callbacks delivered there reach the
        // listeners before the check.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(100)
    }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // Must be set before initialize, which reads these keys; the base URL points at a local
        // MockWebServer whose AttributionServer dispatcher answers both API calls.
        app.applicationInfo.metaData = Bundle().apply {
            putString("metrix_appId", "example")
            putString("metrix_baseUrl", MockWebServer().apply { dispatcher = AttributionServer() }.url("/").toString())
        }
        Dorravo.initialize(app)
        Robolectric.buildActivity(Activity::class.java).setup()
        Dorravo.setUserIdListener { println("User id: $it") }
        Dorravo.setOnAttributionChangedListener {
            println("Attribution: $it")
            attributions += it.attributionStatus
        }
        waitUntil { attributions.isNotEmpty() }
        println("Opening a deep link")
        val deepLink = Intent(Intent.ACTION_VIEW, Uri.parse("example://open?metrix_token=campaign-1"))
        // Creating this activity hands its URI to the deep link handlers; the token event lets the
        // server mark this user as attributed.
        Robolectric.buildActivity(Activity::class.java, deepLink).setup()
        waitUntil { AttributionStatus.ATTRIBUTED in attributions }
    }
}

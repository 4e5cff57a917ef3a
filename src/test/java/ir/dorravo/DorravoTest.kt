/*
 * Drives the SDK end to end under Robolectric, against a MockWebServer that returns the queued
 * bodies in order. The init block rewires RxJava before any SDK object exists: io calls run in
 * place, and the single cpu thread becomes a TestScheduler. runPending then flushes cpu tasks and
 * main-looper posts, while advanceTimeBy steps through delayed retries. requests() returns the
 * recorded requests in arrival order.
 */
package ir.dorravo

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.schedulers.TestScheduler
import ir.dorravo.AttributionStatus.ATTRIBUTED
import ir.dorravo.core.MetrixConfig
import ir.dorravo.internal.MetrixException
import ir.dorravo.utils.MetrixStorage
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.security.MessageDigest
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class DorravoTest {
    private val server = MockWebServer()
    private val cpuThread = TestScheduler()
    private val app = RuntimeEnvironment.getApplication()
    private val attributions = mutableListOf<AttributionStatus?>()
    private val userIds = mutableListOf<String>()
    private val u1 = """{"userId":"u1"}"""
    private val attributed = """{"attributionStatus":"ATTRIBUTED"}"""

    init {
        // Trampoline runs each Retrofit call as soon as it is subscribed, so the session start
        // request is done before initialize returns.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        // The cpuThread getter reads Schedulers.single() each time, so every SDK task lands here.
        RxJavaPlugins.setSingleSchedulerHandler { cpuThread }
    }

    @After
    fun tearDown() = RxJavaPlugins.reset()

    private fun answer(vararg bodies: String) =
        bodies.forEach { server.enqueue(MockResponse().setResponseCode(if (it == "500") 500 else 200).setBody(it)) }

    private fun meta(appId: String?, signature: String? = null) {
        app.applicationInfo.metaData = Bundle().apply {
            putString("metrix_appId", appId)
            putString("metrix_signature", signature)
            putString("metrix_baseUrl", server.url("/").toString())
        }
    }

    /** Starts the SDK as an app does. */
    private fun start(vararg bodies: String, signature: String? = null) {
        answer(*bodies)
        meta("app1", signature)
        Dorravo.initialize(app)
        Robolectric.buildActivity(Activity::class.java).setup()
        listen()
    }

    private fun listen() {
        Dorravo.setOnAttributionChangedListener { attributions += it.attributionStatus }
        Dorravo.setUserIdListener { userIds += it }
        // The setters only queue work on cpuThread, so nothing is registered until this flush.
        runPending()
    }

    private fun runPending() {
        cpuThread.triggerActions()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun openDeepLink(uri: String) {
        Robolectric.buildActivity(Activity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup()
        runPending()
    }

    /**
     * requestCount counts every request ever received, and takeRequest waits for one not yet
     * taken, so call this only once per test.
     */
    private fun requests() = List(server.requestCount) { server.takeRequest() }

    @Test
    fun loadsManifestAndStartsSession() {
        start(u1, attributed)
        val request = requests()[0]
        assertEquals("POST /apps/app1/events", "${request.method} ${request.path}")
        // No user id is known yet, so an empty one is sent; without metrix_signature no signature
        // header is added.
        assertEquals("""{"type":"session_start","userId":""}""", request.body.readUtf8())
        assertNull(request.getHeader("X-Signature"))
    }

    @Test
    fun signsEventsWithVerifiedSignature() {
        start(u1, attributed, signature = "qzKmKYK0YTJ6YTxyoHGopEJyAkJiUoCxooRpUkppXDKmKYK0ZDJ6ZI0=")
        val request = requests()[0]
        // The expected input depends on whether the start time is even, so the header value is
        // read first.
        val time = request.getHeader("X-SDK-Start-Time")!!
        // Parts 1..4 pick the values of "userId", "type", "userId", "type", the event's sorted keys.
        val input = time + "1234" + (if (time.toLong() % 2 == 0L) "session_start" else "") + "session_start".repeat(2)
        val hash = MessageDigest.getInstance("SHA-256").digest(input.toByteArray()).joinToString("") { "%02X".format(it) }
        assertEquals(hash, request.getHeader("X-Signature"))
    }

    @Test
    fun retrievesAttributionForServerUserId() {
        start(u1, attributed)
        // Request 0 is the session start; request 1 reads the attribution for the u1 that the
        // session start's answer returned.
        assertEquals("/apps/app1/users/u1/attribution", requests()[1].path)
        assertEquals(listOf("u1"), userIds)
        assertEquals(listOf(ATTRIBUTED), attributions)
    }

    @Test
    fun listenersReplayRetrievedAttributionAndStoredUserId() {
        start(u1, attributed)
        // Listeners added later get the latest values at once, so each list gains a second, equal
        // entry.
        listen()
        assertEquals(listOf("u1", "u1"), userIds)
        assertEquals(listOf(ATTRIBUTED, ATTRIBUTED), attributions)
    }

    @Test
    fun deepLinkTokenLeadsToReattribution() {
        start(u1, attributed, """{"userId":"u2"}""", attributed)
        openDeepLink("app://open?metrix_token=tok")
        val requests = requests()
        // The token event still carries u1; the u2 in its answer then triggers the attribution
        // read for u2.
        assertEquals("""{"type":"metrix_token","token":"tok","userId":"u1"}""", requests[2].body.readUtf8())
        assertEquals("/apps/app1/users/u2/attribution", requests[3].path)
        assertEquals(listOf("u1", "u2"), userIds)
        assertEquals(2, attributions.size)
    }

    @Test
    fun missingOrBlankAppIdFails() {
        // Both the missing and the blank app id make initialize throw.
        for (appId in listOf(null, " ")) {
            meta(appId)
            assertThrows(MetrixManifestException::class.java) { Dorravo.initialize(app) }
        }
        assertEquals(0, server.requestCount)
    }

    @Test
    fun badSignatureLeavesSdkUnsigned() {
        // No initialize runs here, so the app id is assigned directly.
        MetrixConfig.appId = "app1"
        val sdkSignatureManager = SdkSignatureManager(MetrixStorage(app))
        // Not base64, then base64 of a part of the JSON.
        for (signature in listOf("x", "qzKmKYK0")) {
            assertThrows(MetrixException::class.java) { sdkSignatureManager.verifyAndStoreSignature(signature) }
        }
        assertFalse(sdkSignatureManager.isSigned)
    }

    @Test
    fun notAttributedYetAndFailureRetryAfterTenfoldDelays() {
        start(u1, """{"attributionStatus":"NOT_ATTRIBUTED_YET"}""", "500", attributed)
        // A not-yet-attributed answer reaches the listener as a null status.
        assertEquals(listOf(null), attributions)
        // Trace: after 9 s there are still 2 requests; at 10 s the retry gets the 500; 99 s later
        // there are still 3; at 100 s the next retry gets the attributed answer.
        for ((seconds, count) in listOf(9L to 2, 1L to 3, 99L to 3, 1L to 4)) {
            cpuThread.advanceTimeBy(seconds, SECONDS)
            assertEquals(count, server.requestCount)
        }
        runPending()
        assertEquals(listOf(null, ATTRIBUTED), attributions)
    }

    @Test
    fun deepLinkWithoutTokenOrNewUserIdChangesNothing() {
        // The third answer, {}, belongs to the token event and carries no user id.
        start(u1, attributed, "{}")
        openDeepLink("mailto:a@b.c?metrix_token=tok")
        openDeepLink("app://open?other=tok")
        assertEquals(2, server.requestCount)
        openDeepLink("app://open?metrix_token=tok")
        // The token link sends one event; its answer brings no new user id, so no attribution read
        // follows.
        assertEquals(3, server.requestCount)
        assertEquals(listOf("u1"), userIds)
    }

    @Test
    fun nothingReplayedBeforeAnythingRetrieved() {
        // Only the session start is answered, and with a failure; since nothing was ever
        // retrieved, the new listeners receive nothing.
        start("500")
        assertTrue(userIds.isEmpty() && attributions.isEmpty())
    }
}

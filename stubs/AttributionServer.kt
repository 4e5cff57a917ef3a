// A stand-in for the SDK's attribution server, which can't be had here: a Dispatcher for okhttp's
// MockWebServer that answers the two calls of ir.dorravo.network.ApiClient.
package stubs

import com.squareup.moshi.Moshi
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class AttributionServer : Dispatcher() {
    private val events = Moshi.Builder().build().adapter(Map::class.java)
    private val tokens = ConcurrentHashMap<String, String>()
    private val users = AtomicInteger()

    /** Answers POST apps/{appId}/events and GET apps/{appId}/users/{userId}/attribution. */
    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.path!!.split('/')
        if (request.method == "POST") {
            val event = events.fromJson(request.body.readUtf8())!!
            val userId = (event["userId"] as String?).takeUnless { it.isNullOrEmpty() } ?: "user-${users.incrementAndGet()}"
            if (event["type"] == "metrix_token") tokens[userId] = event["token"] as String
            return MockResponse().setBody("""{"userId":"$userId"}""")
        }
        val status = if (tokens.containsKey(path[4])) "ATTRIBUTED" else "NOT_ATTRIBUTED_YET"
        return MockResponse().setBody("""{"attributionStatus":"$status"}""")
    }
}

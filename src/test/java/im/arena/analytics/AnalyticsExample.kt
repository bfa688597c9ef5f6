/*
 * A runnable example of the library at work, under Robolectric: mvn -B test -Dtest=AnalyticsExample
 */
package im.arena.analytics

import im.arena.analytics.model.AnalyticsCollectType
import im.arena.analytics.model.AnalyticsEvent
import im.arena.analytics.model.AnalyticsInfo
import im.arena.analytics.model.AnalyticsLibrary
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock
import java.net.InetAddress
import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AnalyticsExample {

    @Test
    fun run() {
        // Binding to loopback on port 0 lets the system pick a free port.
        val collector = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
        // One reply is queued for each collected event, and the replies are served in order.
        repeat(3) { collector.enqueue(MockResponse().setBody("""{"ok":true}""")) }
        // Every request is sent to the local server over plain http with its path kept, so the
        // production endpoint is never contacted.
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            val url = chain.request().url.newBuilder().scheme("http").host(collector.hostName).port(collector.port).build()
            chain.proceed(chain.request().newBuilder().url(url).build())
        }.build()

        val analytics = Analytics(RuntimeEnvironment.getApplication(), AnalyticsEnvironment.PRODUCTION, client)
        val context = AnalyticsInfo(AnalyticsLibrary("im.arena.analytics", "1.0.0"), locale = "en-US", screen = "home")
        fun event(type: AnalyticsCollectType, id: String) = AnalyticsEvent(
            userId = "user-1", type = type.value, analyticsInfo = context, messageId = id
        )
        analytics.collect(event(AnalyticsCollectType.SCREEN, "1"))
        // copy adds the fields each type carries beyond the shared ones: traits for identify, and
        // an event name and properties for track.
        analytics.collect(event(AnalyticsCollectType.IDENTIFY, "2").copy(traits = hashMapOf("name" to "Ada")))
        analytics.collect(event(AnalyticsCollectType.TRACK, "3").copy(event = "Played", properties = hashMapOf("song" to "intro")))
        analytics.start(1000)
        // Moving Robolectric's clock just past the 1000 ms interval lets the first tick fire and
        // send all three queued events.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1001))

        repeat(3) {
            // A request that is still missing after five seconds skips only its printout; the loop
            // still runs three times.
            val request = collector.takeRequest(5, TimeUnit.SECONDS) ?: return@repeat
            println("${request.method} ${request.path} ${request.getHeader("Content-Type")} ${request.body.readUtf8()}")
        }
        // The scheduler is stopped before the server shuts down.
        analytics.stop()
        collector.shutdown()
    }
}

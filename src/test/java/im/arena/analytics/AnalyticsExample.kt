/*
 * A runnable example of the library at work, under Robolectric: mvn -B test -Dtest=AnalyticsExample
 * The collector is not part of this project: okhttp3's MockWebServer on 127.0.0.1 stands in for it.
 */
package im.arena.analytics

import im.arena.analytics.model.AnalyticsCollectType
import im.arena.analytics.model.AnalyticsEvent
import im.arena.analytics.model.AnalyticsInfo
import im.arena.analytics.model.AnalyticsLibrary
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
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
        val collector = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) =
                    if (request.method == "POST" && request.path == "/v2/collect") MockResponse().setBody("""{"ok":true}""")
                    else MockResponse().setResponseCode(404)
            }
            start(InetAddress.getByName("127.0.0.1"), 0)
        }
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            val url = chain.request().url.newBuilder().scheme("http").host(collector.hostName).port(collector.port).build()
            chain.proceed(chain.request().newBuilder().url(url).build())
        }.build()

        val analytics = Analytics(RuntimeEnvironment.getApplication(), AnalyticsEnvironment.PRODUCTION, client)
        val context = AnalyticsInfo(AnalyticsLibrary("im.arena.analytics", "1.0.0"), locale = "en-US", screen = "home")
        fun event(type: AnalyticsCollectType, id: String) = AnalyticsEvent(
            userId = "user-1", type = type.value, analyticsInfo = context, messageId = id,
            timestamp = "2026-12-12T10:00:00.000Z", writeKey = "example-key"
        )
        analytics.collect(event(AnalyticsCollectType.SCREEN, "1"))
        analytics.collect(event(AnalyticsCollectType.IDENTIFY, "2").copy(traits = hashMapOf("name" to "Ada")))
        analytics.collect(event(AnalyticsCollectType.TRACK, "3").copy(event = "Played", properties = hashMapOf("song" to "intro")))
        analytics.start(1000)
        ShadowSystemClock.advanceBy(Duration.ofMillis(1001))

        repeat(3) {
            val request = collector.takeRequest(5, TimeUnit.SECONDS) ?: return@repeat
            println("${request.method} ${request.path} ${request.getHeader("Content-Type")} ${request.body.readUtf8()}")
        }
        analytics.stop()
        collector.shutdown()
    }
}

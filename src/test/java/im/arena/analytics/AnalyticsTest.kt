/*
 * Drives Analytics under Robolectric against a loopback MockWebServer, through an interceptor that
 * records each requested URL and then redirects the request there. Ticks come from advancing the
 * shadow clock one interval at a time, and tick returns the first request that arrives. Each event
 * carries its type name as messageId, so every request can be matched to what was collected. Every
 * instance made through analytics is stopped after each test, so no scheduler outlives its test.
 */
package im.arena.analytics

import com.google.common.util.concurrent.MoreExecutors
import com.google.gson.JsonParser
import im.arena.analytics.model.AnalyticsCollectType
import im.arena.analytics.model.AnalyticsEvent
import im.arena.analytics.model.AnalyticsInfo
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock
import java.net.InetAddress
import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {

    private val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
    /**
     * These are the URLs as Analytics built them, before the redirect, so tests can check the
     * environment's endpoint.
     */
    private val urls = mutableListOf<String>()
    private val client = OkHttpClient.Builder().addInterceptor { chain ->
        urls.add(chain.request().url.toString())
        val url = chain.request().url.newBuilder().scheme("http").host(server.hostName).port(server.port).build()
        chain.proceed(chain.request().newBuilder().url(url).build())
    }.build()
    private val started = mutableListOf<Analytics>()

    private fun analytics(client: OkHttpClient = this.client) =
        Analytics(RuntimeEnvironment.getApplication(), AnalyticsEnvironment.DEVELOPMENT, client).also(started::add)

    /**
     * messageId is the enum name, such as TRACK, which the tests read back from request bodies.
     */
    private fun event(type: AnalyticsCollectType) = AnalyticsEvent(type = type.value, messageId = type.name)

    private fun ok() = MockResponse().setBody("{}")

    /** Moves the clock an interval at a time until the collector gets a request, or null after [ticks]. */
    private fun tick(ticks: Int = 20): RecordedRequest? {
        repeat(ticks) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(INTERVAL))
            // Each interval waits up to 100 ms, so the default 20 ticks give up after about two
            // seconds of waiting.
            server.takeRequest(100, TimeUnit.MILLISECONDS)?.let { return it }
        }
        return null
    }

    private fun RecordedRequest.json() = JsonParser.parseString(body.readUtf8()).asJsonObject

    private fun RecordedRequest.messageId() = json()["messageId"].asString

    @After
    fun tearDown() {
        started.forEach { it.stop() }
        server.shutdown()
    }

    @Test
    fun deliversCollectedEventsOnATick() {
        repeat(2) { server.enqueue(ok()) }
        analytics().apply {
            collect(AnalyticsEvent(type = AnalyticsCollectType.SCREEN.value, analyticsInfo = AnalyticsInfo(locale = "en-US")))
            collect(event(AnalyticsCollectType.TRACK))
            start(INTERVAL)
        }
        // Both events go out on the same tick, so the second request is only awaited and gets no
        // tick of its own.
        val requests = listOf(tick()!!, server.takeRequest(5, TimeUnit.SECONDS)!!)
        assertEquals(List(2) { AnalyticsEnvironment.DEVELOPMENT.value + "v2/collect" }, urls)
        requests.forEach {
            assertEquals("POST", it.method)
            assertEquals("text/plain", it.getHeader("Content-Type"))
        }
        val bodies = requests.map { it.json() }.sortedBy { it["type"].asString }
        // Sorting by type makes the order independent of which send finished first; the screen
        // event is expected to go out as page.
        assertEquals(listOf("page", "track"), bodies.map { it["type"].asString })
        assertEquals("en-US", bodies[0]["context"].asJsonObject["browserLanguage"].asString)
        // Fields left unset are absent from the body, and the locale goes out as
        // context.browserLanguage.
        assertEquals(setOf("type", "context", "sentAt"), bodies[0].keySet())
        assertTrue(bodies[1]["sentAt"].asString.matches(Regex("""\d{4}-\d\d-\d\dT\d\d:\d\d:\d\d\.\d{3}Z""")))
    }

    @Test
    fun keepsAFailedEventUntilALaterTickDeliversIt() {
        server.enqueue(MockResponse().setResponseCode(500))
        // The 204 reply, like the 500, is expected to leave the event pending, so three ticks each
        // send TRACK and only the third reply, which has a body, clears it.
        server.enqueue(MockResponse().setResponseCode(204))
        server.enqueue(ok())
        analytics().apply {
            collect(event(AnalyticsCollectType.TRACK))
            start(INTERVAL)
        }
        repeat(3) { assertEquals("TRACK", tick()!!.messageId()) }
        // Once the event is delivered the queue is empty, so three more ticks send nothing.
        assertNull(tick(3))
    }

    @Test
    fun sendsWhatAnEarlierInstanceLeftAfterARestart() {
        // The file is reset to a single zero byte before any instance reads it; the test expects
        // only the two events collected below to come back.
        RuntimeEnvironment.getApplication().openFileOutput("analytics_events", 0).use { it.write(0) }
        // This instance is never started, so its events reach only the file.
        analytics().apply {
            collect(event(AnalyticsCollectType.IDENTIFY))
            collect(event(AnalyticsCollectType.TRACK))
        }
        repeat(2) { server.enqueue(ok()) }
        analytics().start(INTERVAL)
        val sent = setOf(tick()!!.messageId(), server.takeRequest(5, TimeUnit.SECONDS)!!.messageId())
        assertEquals(setOf("IDENTIFY", "TRACK"), sent)
        // The pause lets the success callbacks rewrite the file empty before a third instance
        // recovers it.
        Thread.sleep(1000)
        analytics().start(INTERVAL)
        assertNull(tick(3))
    }

    @Test
    fun sendsNothingAfterStopUntilStartedAgain() {
        server.enqueue(ok())
        analytics().apply {
            start(INTERVAL)
            // The event arrives after the stop, so no tick may send it until start is called
            // again.
            stop()
            collect(event(AnalyticsCollectType.TRACK))
        }
        assertNull(tick(3))
        started[0].start(INTERVAL)
        assertEquals("TRACK", tick()!!.messageId())
    }

    @Test
    fun keepsOneTickLoopWhenRestartedDuringATick() {
        // calls run inside the tick, and the first one restarts the scheduler
        repeat(3) { server.enqueue(MockResponse().setResponseCode(500)) }
        // A direct executor runs each call on the tick's own thread, so the interceptor's stop and
        // start happen in the middle of a tick.
        analytics(client.newBuilder().dispatcher(Dispatcher(MoreExecutors.newDirectExecutorService()))
            .addInterceptor { if (urls.size == 1) started[0].run { stop(); start(INTERVAL) }; it.proceed(it.request()) }.build()
        ).apply { collect(event(AnalyticsCollectType.TRACK)); start(INTERVAL) }
        repeat(2) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(INTERVAL))
            // Each 500 releases the event, so every tick sends it once; the pause lets that
            // failure land before the next tick.
            server.takeRequest(5, TimeUnit.SECONDS)!!
            Thread.sleep(500)
        }
        // A second tick loop would send an extra request here.
        assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS))
    }

    private companion object {
        const val INTERVAL = 1000L
    }
}

/*
 * Queues analytics events in memory and in a file, and on each scheduler tick posts every event
 * not already in flight through the repository. collect appends under the pending lock and
 * rewrites the whole file. A tick claims events by adding them to sending, stamps sentAt on each,
 * and sends them only after the lock is released. Success removes the event from both collections
 * and rewrites the file; failure only drops the claim, so a later tick retries the event.
 */
package im.arena.analytics

import android.content.Context
import androidx.annotation.Keep
import im.arena.analytics.model.AnalyticsEvent
import im.arena.analytics.repository.AnalyticsRepository
import im.arena.analytics.storage.AnalyticsFileStorage
import okhttp3.OkHttpClient
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.IdentityHashMap
import java.util.Locale
import java.util.TimeZone

@Keep
class Analytics(
    context: Context,
    analyticsEnvironment: AnalyticsEnvironment,
    okHttpClient: OkHttpClient = OkHttpClient()
) {

    private val analyticsRepository = AnalyticsRepository(okHttpClient, analyticsEnvironment)
    private val analyticsFileStorage = AnalyticsFileStorage<AnalyticsEvent>(context, FILE_NAME)
    private val analyticsScheduler = AnalyticsScheduler()

    /**
     * Every event not yet delivered, as the file holds them; guarded by itself.
     */
    private val pending: MutableList<AnalyticsEvent> = try {
        analyticsFileStorage.recover().toMutableList()
    } catch (exception: IOException) {
        // An unreadable file starts the queue empty instead of failing construction.
        mutableListOf()
    }

    /**
     * The pending events whose send is under way, by identity since sentAt changes equality.
     */
    private val sending: MutableSet<AnalyticsEvent> = Collections.newSetFromMap(IdentityHashMap())

    /**
     * Used only on the scheduler's thread.
     */
    private val iso8601 = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    init {
        analyticsScheduler.tick {
            synchronized(pending) {
                // add returns false for an event already in flight, so a later tick never
                // duplicates a slow send; sentAt is set on every attempt, so a retry carries its
                // own new time.
                pending.filter { sending.add(it) }.onEach { it.sentAt = iso8601.format(Date()) }
            }.forEach(::send)
        }
    }

    fun collect(analyticsEvent: AnalyticsEvent) {
        synchronized(pending) {
            pending.add(analyticsEvent)
            analyticsFileStorage.persist(pending)
        }
    }

    fun start(intervalInMillis: Long) = analyticsScheduler.start(intervalInMillis)

    fun stop() = analyticsScheduler.stop()

    private fun send(analyticsEvent: AnalyticsEvent) {
        // The failure path leaves the event in pending and in the file and drops only the claim,
        // so the next tick sends it again.
        analyticsRepository.send(analyticsEvent, success = {
            synchronized(pending) {
                sending.remove(analyticsEvent)
                // Removal is by identity, so an equal event collected separately stays queued.
                pending.removeAll { it === analyticsEvent }
                analyticsFileStorage.persist(pending)
            }
        }, failure = {
            synchronized(pending) { sending.remove(analyticsEvent) }
        })
    }

    private companion object {
        const val FILE_NAME = "analytics_events"
    }
}

package im.arena.analytics

import android.os.Handler
import android.os.HandlerThread

internal class AnalyticsScheduler {

    private val handlerThread: HandlerThread = HandlerThread("AndroidTicker")
    /**
     * This is lazy so the looper is read only after start has started the thread.
     */
    private val handler: Handler by lazy {
        Handler(handlerThread.looper)
    }

    @Volatile
    private var running: Boolean = false
    // counts starts, so a tick of an earlier loop does not post itself again
    private var loop: Int = 0
    private var callback: () -> Unit = {}

    @Synchronized
    fun start(intervalInMillis: Long) {
        if (running.not()) {
            running = true
            loop++

            if (handlerThread.isAlive.not()) {
                handlerThread.start()
            }

            run(intervalInMillis)
        }
    }

    @Synchronized
    fun stop() {
        if (running) {
            running = false
            // drop the pending tick so a later start does not run two loops
            handler.removeCallbacksAndMessages(null)
        }
    }

    fun tick(callback: () -> Unit) {
        this.callback = callback
    }

    private fun run(intervalInMillis: Long) {

        val current = loop
        // Each tick re-posts itself after the callback runs, so ticks are spaced from the end of
        // one callback to the next.
        handler.postDelayed({
            // This skips a tick that was already running when stop was called.
            if (running.not()) return@postDelayed
            callback()
            synchronized(this) { if (running && current == loop) run(intervalInMillis) }
        }, intervalInMillis)
    }
}

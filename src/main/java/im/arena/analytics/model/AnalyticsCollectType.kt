/*
 * Maps each event kind to its wire string; SCREEN sends page.
 */
package im.arena.analytics.model

import androidx.annotation.Keep

@Keep
enum class AnalyticsCollectType(val value: String) {
    SCREEN("page"),
    IDENTIFY("identify"),
    TRACK("track")
}

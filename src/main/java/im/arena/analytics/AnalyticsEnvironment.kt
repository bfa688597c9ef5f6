/*
 * Pairs each environment with a collector base URL ending in a slash.
 */
package im.arena.analytics

import androidx.annotation.Keep

@Keep
enum class AnalyticsEnvironment(val value: String) {
    PRODUCTION("https://api.collector.example/"),
    DEVELOPMENT("https://api-dev.collector.example/")
}

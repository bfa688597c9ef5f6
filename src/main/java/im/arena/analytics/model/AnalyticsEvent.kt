/*
 * Gson payload for one analytics call, where every field defaults to null so a caller sets only
 * what an event kind needs. JSON keys come from SerializedName, so analyticsInfo is written under
 * context.
 */
package im.arena.analytics.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Only sentAt and event are var, so they can be reassigned after construction, and both maps are
 * mutable HashMaps.
 */
@Keep
data class AnalyticsEvent(
    @SerializedName("userId") val userId: String? = null,
    @SerializedName("anonymousId") val anonymousId: String? = null,
    @SerializedName("type") val type: String? = null,
    @SerializedName("context") val analyticsInfo: AnalyticsInfo? = null,
    @SerializedName("messageId") val messageId: String? = null,
    @SerializedName("timestamp") val timestamp: String? = null,
    @SerializedName("writeKey") val writeKey: String? = null,
    @SerializedName("sentAt") var sentAt: String? = null,
    @SerializedName("properties") val properties: HashMap<String, String>? = null,
    @SerializedName("traits") val traits: HashMap<String, String>? = null,
    @SerializedName("arenaUserId") val arenaUserId: String? = null,
    @SerializedName("event") var event: String? = null
) : Serializable

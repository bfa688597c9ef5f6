/*
 * Device and widget context nested in an event under the key context. Every field is nullable with
 * a null default; locale is sent as browserLanguage, analyticsLibrary as library, and screen alone
 * is reassignable.
 */
package im.arena.analytics.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class AnalyticsInfo(
    @SerializedName("library") val analyticsLibrary: AnalyticsLibrary? = null,
    @SerializedName("osVersion") val osVersion: String? = null,
    @SerializedName("manufacture") val manufacture: String? = null,
    @SerializedName("model") val model: String? = null,
    @SerializedName("browserLanguage") val locale: String? = null,
    @SerializedName("screen") var screen: String? = null,
    @SerializedName("widgetId") val widgetId: String? = null,
    @SerializedName("widgetType") val widgetType: String? = null
) : Serializable

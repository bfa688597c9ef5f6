/*
 * Gson-serializable value holding a library's name and version, both optional and null by default.
 */
package im.arena.analytics.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class AnalyticsLibrary(
    @SerializedName("name")
    val name: String? = null,

    @SerializedName("version")
    val version: String? = null
) : Serializable

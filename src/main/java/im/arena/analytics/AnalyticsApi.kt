/*
 * Declares the Retrofit call that posts one analytics event to the collector.
 */
package im.arena.analytics

import androidx.annotation.Keep
import im.arena.analytics.model.AnalyticsEvent
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

@Keep
internal interface AnalyticsApi {

    /**
     * The fixed header labels the body as plain text.
     */
    @Headers("Content-Type: text/plain")
    @POST("v2/collect")
    fun send(@Body analyticsEvent: AnalyticsEvent): Call<Unit>
}

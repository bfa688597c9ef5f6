/*
 * Sends analytics events over HTTP through a Retrofit client built once per instance and reports
 * the asynchronous outcome to optional callbacks. The constructor binds the base URL and the
 * OkHttp client. Each send enqueues a call and routes unsuccessful responses into the same failure
 * path as network errors.
 */
package im.arena.analytics.repository

import androidx.annotation.Keep
import com.google.gson.GsonBuilder
import im.arena.analytics.AnalyticsApi
import im.arena.analytics.AnalyticsEnvironment
import im.arena.analytics.model.AnalyticsEvent
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Keep
internal class AnalyticsRepository(
    okHttpClient: OkHttpClient,
    analyticsEnvironment: AnalyticsEnvironment
) {

    /**
     * Retrofit requires the environment value to end with a slash, or build throws.
     */
    private val analyticsApi: AnalyticsApi = Retrofit.Builder()
        .baseUrl(analyticsEnvironment.value)
        .addConverterFactory(
            GsonConverterFactory.create(
                GsonBuilder().create()
            )
        )
        .client(okHttpClient)
        .build()
        .create(AnalyticsApi::class.java)

    fun send(
        analyticsEvent: AnalyticsEvent,
        success: (() -> Unit)? = null,
        failure: ((Throwable) -> Unit)? = null
    ) {
        analyticsApi.send(analyticsEvent).enqueue(object : Callback<Unit?> {

            override fun onResponse(call: Call<Unit?>, response: Response<Unit?>) {
                when {
                    // Success needs both a 2xx code and a non-null body, so a 2xx reply without a
                    // body goes to failure.
                    response.isSuccessful && response.body() != null -> {
                        success?.invoke()
                    }
                    else -> {
                        // Reuses onFailure so the failure callback gets a Throwable whose message
                        // carries the error body text, or null.
                        onFailure(call, Throwable("There was a problem send event! ${response.errorBody()?.string()}"))
                    }
                }
            }

            override fun onFailure(call: Call<Unit?>, throwable: Throwable) {
                failure?.invoke(throwable)
            }
        })
    }
}

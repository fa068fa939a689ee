/*
 * Builds the analytics Retrofit service on first use and rebuilds it whenever ApiClient.baseUrl
 * changes, so events follow the current backend.
 */
package t8

import app.api.ApiClient
import com.google.gson.JsonObject
import okhttp3.OkHttpClient
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST

/** Sends analytics events to the backend. */
class NetworkClient {

    interface AnalyticsService {
        /**
         * The path is resolved against the base URL, which Retrofit requires to end with a slash.
         */
        @POST("v1/analytics")
        suspend fun execute(@Body data: Map<String, @JvmSuppressWildcards Any?>): Response<JsonObject>
    }

    private var baseUrl: String? = null
    private var analyticsService: AnalyticsService? = null

    /** The service for the current [ApiClient.baseUrl]; made anew when that setting changes. */
    @Synchronized
    fun service(): AnalyticsService {
        val url = ApiClient.baseUrl
        // This check runs under the lock, so concurrent callers share one service per URL; each
        // rebuild also makes a new OkHttpClient.
        analyticsService?.takeIf { url == baseUrl }?.let { return it }
        return Retrofit.Builder()
            .baseUrl(url)
            .client(OkHttpClient())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(AnalyticsService::class.java)
            .also { baseUrl = url; analyticsService = it }
    }
}

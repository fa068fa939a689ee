/*
 * Builds the backend client: an OkHttp session whose interceptor checks every call before it
 * leaves, and a Retrofit service over that session with a Gson converter. The paths in ApiService
 * are relative, so they resolve against baseUrl as it stood when the client was constructed.
 * getApiService and getSession return the same two objects on every call, so their callers share
 * one interceptor and one connection setup.
 */
package app.api

import android.content.Context
import android.net.ConnectivityManager
import com.google.gson.JsonObject
import com.prirador.v2.android.sdk.network.model.IntentResponse
import com.prirador.v2.android.sdk.network.model.MerchantConfigResponse
import com.prirador.v2.android.sdk.network.model.PostIntentRequestBody
import com.prirador.v2.android.sdk.network.model.StateApiResponse
import com.prirador.v2.android.sdk.network.model.TransactionStatusResponse
import okhttp3.OkHttpClient
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.QueryMap
import retrofit2.http.Url
import t8.NetworkException
import java.util.concurrent.TimeUnit

/** The backend's endpoints. */
internal interface ApiService {
    @GET
    suspend fun fetchWithParams(@Url url: String, @QueryMap params: Map<String, String>): Response<JsonObject>

    @GET("v1/transaction/{state}")
    suspend fun fetchWithMapAndKey(@Path("state") state: String, @QueryMap params: Map<String, String>): Response<TransactionStatusResponse>

    @GET("v1/state")
    suspend fun fetchWithMap(@QueryMap params: Map<String, String>): Response<StateApiResponse>

    @GET
    suspend fun fetchByUrl(@Url url: String): Response<JsonObject>

    @POST("v1/intent/{state}")
    suspend fun postIntent(@Path("state") state: String, @Body body: PostIntentRequestBody): Response<IntentResponse>

    @GET("v1/merchant/{state}")
    suspend fun fetchSecure(@Path("state") state: String, @QueryMap params: Map<String, String>): Response<MerchantConfigResponse>

    @POST("v1/transaction/{state}")
    suspend fun fetchWithCookies(@Path("state") state: String, @Body cookies: Map<String, @JvmSuppressWildcards Any?>): Response<TransactionStatusResponse>
}

/**
 * Retrofit over OkHttp against the backend at [baseUrl]. A request made while the device has no
 * network fails with [NetworkException]. With secure set, only https is allowed.
 */
class ApiClient(context: Context, connectTimeout: Long, readTimeout: Long, secure: Boolean) {

    /**
     * Retrofit requires a base URL with a path to end in a slash, or building a client throws. A
     * later change to baseUrl reaches only clients made after it.
     */
    companion object {
        /** The backend's address: a setting, read when a client is made. */
        @JvmStatic
        var baseUrl: String = System.getProperty("prirador.baseUrl") ?: "https://localhost/"
    }

    private val connectivity = context.applicationContext.getSystemService(ConnectivityManager::class.java)

    /**
     * Both timeouts are in milliseconds. The interceptor throws before proceeding, so a refused
     * call never reaches the network. A null ConnectivityManager also counts as offline, because
     * the null-safe check then compares null with null.
     */
    private val session: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
        .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
        .addInterceptor { chain ->
            if (connectivity?.activeNetwork == null) throw NetworkException("No internet connection")
            // With secure set, every request built against an http base URL fails at this check.
            if (secure && !chain.request().isHttps) throw NetworkException("Only https requests are allowed")
            chain.proceed(chain.request())
        }
        .build()

    private val service: ApiService = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(session)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ApiService::class.java)

    internal fun getApiService(): ApiService = service

    fun getSession(): OkHttpClient = session
}

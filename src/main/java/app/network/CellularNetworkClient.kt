/*
 * Wraps an ApiClient built from the given timeouts and secure flag so callers get ApiResult values
 * instead of raw responses. Most suspend methods make one ApiService call inside handleRequest,
 * inherited from ApiRequestHandler, and convert the response with ResponseMapper.toApiResult.
 * requestCellularUrl takes a separate path: it uses a CellularNetworkImpl that shares the
 * ApiClient session, is created lazily on first use, and builds its own error objects.
 * setQueryParams only forwards its map to AnalyticsReporter.
 */
package app.network

import android.content.Context
import android.net.Uri
import android.os.Build
import com.prirador.v2.android.sdk.network.model.PostIntentRequestBody
import org.json.JSONObject
import app.api.ApiClient
import app.cellular.CellularNetwork
import app.cellular.CellularNetworkImpl
import com.google.gson.JsonObject
import com.prirador.v2.android.sdk.network.model.IntentResponse
import com.prirador.v2.android.sdk.network.model.MerchantConfigResponse
import com.prirador.v2.android.sdk.network.model.StateApiResponse
import com.prirador.v2.android.sdk.network.model.TransactionStatusResponse
import x8.ApiResult
import x8.ErrorLogger
import x8.ResponseMapper

class CellularNetworkClient(
    private val context: Context,
    connectTimeout: Long,
    readTimeout: Long,
    secure: Boolean,
) : ApiRequestHandler() {

    private val client = ApiClient(context, connectTimeout, readTimeout, secure)
    /**
     * Built once, on first access. On API levels below 26 (Android O) the value is null, and that
     * null is cached too, so later calls never try to create the instance again.
     */
    private val cellularNetwork = lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CellularNetworkImpl(context, client.getSession())
        } else {
            null
        }
    }

    private fun getCellularNetwork(): CellularNetwork? {
        return cellularNetwork.value
    }

    suspend fun fetchWithParams(baseUrl: String, params: Map<String, String>): ApiResult<JsonObject> {
        return handleRequest {
            client.getApiService().fetchWithParams(baseUrl, params).let {
                ResponseMapper.toApiResult(it)
            }
        }
    }

    /**
     * The key goes to the service before the map, which is the reverse of this method's parameter
     * order.
     */
    suspend fun fetchWithMapAndKey(params: Map<String, String>, key: String): ApiResult<TransactionStatusResponse> {
        return handleRequest {
            client.getApiService().fetchWithMapAndKey(key, params).let {
                ResponseMapper.toApiResult(it)
            }
        }
    }

    suspend fun fetchWithMap(params: Map<String, String>): ApiResult<StateApiResponse> {
        return handleRequest {
            client.getApiService().fetchWithMap(params).let {
                ResponseMapper.toApiResult(it)
            }
        }
    }

    suspend fun fetchByUrl(url: String): ApiResult<JsonObject> {
        return handleRequest {
            client.getApiService().fetchByUrl(url).let {
                ResponseMapper.toApiResult(it)
            }
        }
    }

    /**
     * Returns the cellular result only when an instance exists and fetchUrl gives a non-null
     * value; the return inside let exits the whole function. Otherwise the call ends with an
     * sdk_error ApiError. Any thrown exception is logged and becomes an ApiError whose brief is
     * the exception message, or a fixed text if the message is null.
     */
    suspend fun requestCellularUrl(url: String): ApiResult<String> {
        return try {
            val api = getCellularNetwork()
            if (api != null) {
                api.fetchUrl(Uri.parse(url))?.let {
                    return it
                }
            }
            // No cellular network instance (pre-O device) or no result from it
            ApiResult.ApiError(JSONObject().apply {
                this.put("cause", "sdk_error")
                this.put("brief", "Null instance of PriradorCellularNetwork found.")
            })
        } catch (e: Exception) {
            ErrorLogger.logError(e)
            ApiResult.ApiError(JSONObject().apply {
                this.put("cause", "sdk_error")
                this.put("brief", e.message ?: "Unknown Exception triggered.")
            })
        }
    }

    suspend fun postIntent(url: String, body: PostIntentRequestBody): ApiResult<IntentResponse> {
        return handleRequest {
            client.getApiService().postIntent(url, body).let {
                ResponseMapper.toApiResult(it)
            }
        }
    }

    fun setQueryParams(queryParams: Map<String, String>) {
        AnalyticsReporter.trackQuery(queryParams)
    }

    suspend fun fetchSecure(params: Map<String, String>, key: String): ApiResult<MerchantConfigResponse> {
        return handleRequest {
            client.getApiService().fetchSecure(key, params).let {
                ResponseMapper.toApiResult(it)
            }
        }
    }

    /**
     * Map values may be null, and state is passed to the service before the cookie map.
     */
    suspend fun fetchWithCookies(cookieMap: Map<String, Any?>, state: String): ApiResult<TransactionStatusResponse> {
        return handleRequest {
            client.getApiService().fetchWithCookies(state, cookieMap).let {
                ResponseMapper.toApiResult(it)
            }
        }
    }
}

package app.network

import android.content.Context
import android.net.Uri
import android.os.Build
import com.prirador.v2.android.sdk.network.model.PostIntentRequestBody
import org.json.JSONObject
import app.api.ApiClient
import app.cellular.CellularNetwork
import app.cellular.CellularNetworkImpl
import app.core.ApiResult
import app.core.ErrorLogger
import app.core.ResponseMapper

class CellularNetworkClient(
    private val context: Context,
    connectTimeout: Long,
    readTimeout: Long,
    secure: Boolean,
) : ApiRequestHandler() {

    private val client = ApiClient(context, connectTimeout, readTimeout, secure)
    /**
     * Built once on first use and cached, so on pre-O devices the null result is kept and no
     * cellular instance is ever made. It shares the session of client.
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

    suspend fun fetchWithParams(baseUrl: String, params: Map<String, String>): ApiResult {
        return safeApiCall {
            client.getApiService().fetchWithParams(baseUrl, params).let {
                ResponseMapper.toApiResult(it)
            }
        }
    }

    /**
     * key comes first in the service call although it is the second argument here. fetchSecure and
     * fetchWithCookies follow the same order.
     */
    suspend fun fetchWithMapAndKey(params: Map<String, String>, key: String): ApiResult {
        return safeApiCall {
            client.getApiService().fetchWithMapAndKey(key, params).let {
                ResponseMapper.toApiResult(it)
            }
        }
    }

    suspend fun fetchWithMap(params: Map<String, String>): ApiResult {
        return safeApiCall {
            client.getApiService().fetchWithMap(params).let {
                ResponseMapper.toApiResult(it)
            }
        }
    }

    suspend fun fetchByUrl(url: String): ApiResult {
        return safeApiCall {
            client.getApiService().fetchByUrl(url).let {
                ResponseMapper.toApiResult(it)
            }
        }
    }

    suspend fun requestCellularUrl(url: String): ApiResult {
        return try {
            val api = getCellularNetwork()
            if (api != null) {
                api.fetchUrl(Uri.parse(url))?.let {
                    // This returns from requestCellularUrl itself, so a non-null cellular result
                    // is passed through unchanged and only a null result reaches the error below.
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

    suspend fun postIntent(url: String, body: PostIntentRequestBody): ApiResult {
        return safeApiCall {
            client.getApiService().postIntent(url, body).let {
                ResponseMapper.toApiResult(it)
            }
        }
    }

    fun setQueryParams(queryParams: Map<String, String>) {
        AnalyticsReporter.trackQuery(queryParams)
    }

    suspend fun fetchSecure(params: Map<String, String>, key: String): ApiResult {
        return safeApiCall {
            client.getApiService().fetchSecure(key, params).let {
                ResponseMapper.toApiResult(it)
            }
        }
    }

    suspend fun fetchWithCookies(params: Map<String, String>, key: String): ApiResult {
        return safeApiCall {
            client.getApiService().fetchWithCookies(key, params).let {
                ResponseMapper.toApiResult(it)
            }
        }
    }
}

/*
 * Sends one GET over a cellular network even when another network is the default. It first waits
 * for the system to grant a cellular network. It then rebuilds the shared session with that
 * network's socket factory, so every socket goes through that network.
 */
package app.cellular

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import x8.ApiResult
import kotlin.coroutines.resume

/**
 * Asks the ConnectivityManager for a cellular network and sends the request through it with the
 * shared session.
 */
class CellularNetworkImpl(context: Context, private val session: OkHttpClient) : CellularNetwork {

    private val connectivity = context.getSystemService(ConnectivityManager::class.java)

    override suspend fun fetchUrl(uri: Uri): ApiResult<String>? {
        // If no cellular network comes up within 5000 ms, the result is null, not an error.
        val network = awaitCellularNetwork() ?: return null
        // newBuilder keeps the session's interceptors and timeouts; only the socket factory
        // changes.
        val client = session.newBuilder().socketFactory(network.socketFactory).build()
        return withContext(Dispatchers.IO) {
            // execute blocks, which is why this runs on the IO dispatcher, and use closes the
            // reply. A failure to connect is thrown to the caller; it is not turned into an
            // ApiError.
            client.newCall(Request.Builder().url(uri.toString()).build()).execute().use { reply ->
                if (reply.isSuccessful) {
                    ApiResult.ApiSuccess(reply.body?.string())
                } else {
                    // A non-2xx reply, such as 503, becomes cause sna_http_error with the brief
                    // "Cellular request failed with 503."
                    ApiResult.ApiError(JSONObject().apply {
                        put("cause", "sna_http_error")
                        put("brief", "Cellular request failed with ${reply.code}.")
                    })
                }
            }
        }
    }

    private suspend fun awaitCellularNetwork(): Network? = withTimeoutOrNull(NETWORK_TIMEOUT_MS) {
        suspendCancellableCoroutine { cont ->
            val callback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // The callback removes itself on the first available network, so a later
                    // network cannot resume the coroutine again.
                    connectivity.unregisterNetworkCallback(this)
                    if (cont.isActive) cont.resume(network)
                }
            }
            val request = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            connectivity.requestNetwork(request, callback)
            // On timeout the wait is cancelled and the callback is unregistered. runCatching
            // absorbs the throw when onAvailable has already unregistered it.
            cont.invokeOnCancellation { runCatching { connectivity.unregisterNetworkCallback(callback) } }
        }
    }

    private companion object {
        const val NETWORK_TIMEOUT_MS = 5000L
    }
}

package app.cellular

import android.net.Uri
import x8.ApiResult

/** Sends a request over the cellular network, whatever network is the default. */
interface CellularNetwork {
    /** The reply's text, an error for a failed reply, or null when no cellular network came up. */
    suspend fun fetchUrl(uri: Uri): ApiResult<String>?
}

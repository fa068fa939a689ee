/*
 * Keeps the current sign-in's shared state in one object, whose fields any thread may read or set.
 */
package app.passkey

import android.os.Build
import com.prirador.v2.android.sdk.network.model.MerchantConfigResponse
import org.json.JSONObject

/**
 * The SDK's state for the current sign-in: the backend's state key, the merchant config, the app's
 * info, and what the last intent told (auth type, communication mode).
 */
object AuthSdk {
    /**
     * The object itself, for callers that expect an instance.
     */
    val instance: AuthSdk get() = this

    @Volatile var state: String = ""
    @JvmField @Volatile var merchantConfig: MerchantConfigResponse? = null
    /**
     * getAppInfo returns this same object, so edits made through it change the shared value.
     */
    @JvmField @Volatile var appInfo: JSONObject = JSONObject()
    @Volatile var uid: String? = null
    @Volatile var code: String? = null
    @Volatile var isHeadlessEnabled: Boolean = false
    @Volatile var authType: String = ""
    @Volatile var communicationMode: String = "NA"

    fun getMerchantConfig(): MerchantConfigResponse? = merchantConfig

    fun getAppInfo(): JSONObject = appInfo

    /**
     * Builds a new object from Build on every call.
     */
    fun getDeviceInfo(): JSONObject = JSONObject().apply {
        put("platform", "android")
        put("osVersion", Build.VERSION.RELEASE)
        put("sdkInt", Build.VERSION.SDK_INT)
        put("manufacturer", Build.MANUFACTURER)
        put("model", Build.MODEL)
    }
}

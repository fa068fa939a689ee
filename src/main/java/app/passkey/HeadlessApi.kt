/*
 * Declares the headless sign-in calls an app makes: starting a sign-in, handling results, sending
 * events, fetching user data and checking codes.
 */
package app.passkey

import android.content.Intent
import model.HeadlessRequest
import model.HeadlessResponse
import org.json.JSONObject

/** The SDK's public API for headless sign-in. */
interface HeadlessApi {
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)

    suspend fun startHeadless(
        requestData: HeadlessRequest,
        callback: (HeadlessResponse) -> Unit,
        onResponse: (HeadlessResponse) -> Unit,
        setOtpResult: (String) -> Unit,
    )

    fun cleanup()

    fun setResponseCallback(callback: (HeadlessResponse) -> Unit)

    /**
     * token and musid both default to null.
     */
    fun sendEvent(eventName: String, eventParams: JSONObject, token: String? = null, musid: String? = null)

    fun fetchPhoneData(queryParams: Map<String, String>, onComplete: (JSONObject) -> Unit)

    /**
     * Takes its callback before the query map, the opposite order to fetchPhoneData.
     */
    fun fetchEmailData(onComplete: (JSONObject) -> Unit, queryParams: Map<String, String>)

    suspend fun verifyCode(queryParams: Map<String, String>, setOtpResult: (String) -> Unit)
}

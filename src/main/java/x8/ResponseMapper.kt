/*
 * Converts Retrofit replies into ApiResult and keeps the bodies of non-2xx replies as JSON.
 */
package x8

import org.json.JSONException
import org.json.JSONObject
import retrofit2.Response

object ResponseMapper {
    /**
     * A 2xx reply gives its body. Any other reply gives an error whose JSON has the status code
     * under statusCode and the reply's JSON (or its text under message) under response.
     */
    fun <T> toApiResult(response: Response<T>): ApiResult<T> {
        if (response.isSuccessful) return ApiResult.ApiSuccess(response.body())
        // string() consumes the error body, so it can be read only once.
        val text = response.errorBody()?.string().orEmpty()
        val body = try {
            JSONObject(text)
        } catch (e: JSONException) {
            // A non-JSON body such as plain text Bad Gateway becomes {"message":"Bad Gateway"},
            // and an empty body becomes {"message":""}.
            JSONObject().put("message", text)
        }
        return ApiResult.ApiError(JSONObject().apply {
            put("statusCode", response.code())
            put("response", body)
        })
    }
}

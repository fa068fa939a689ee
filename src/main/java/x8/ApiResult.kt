/*
 * Wraps a call's outcome; a success may still carry null data, as with an empty body.
 */
package x8

import org.json.JSONObject

/**
 * The outcome of a backend call: a success with the parsed body, typed per call, or an error with
 * its JSON. Both parts can be read on the result itself; the one that does not apply is null.
 */
sealed class ApiResult<out T>(val data: T?, val error: JSONObject?) {

    class ApiSuccess<out T>(data: T?) : ApiResult<T>(data, null)

    class ApiError(error: JSONObject?) : ApiResult<Nothing>(null, error)
}

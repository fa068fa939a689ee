/*
 * Fetches user data from a fixed path on the store's scope; the phone and email services differ
 * only in that path.
 */
package jalsavel

import kotlinx.coroutines.launch
import org.json.JSONObject
import store.SessionStore
import x8.ApiResult

/**
 * Fetches the user's stored data from [path]: onComplete gets its JSON, onError is told of a
 * failure (after one more try when retry is set).
 */
open class UserDataService(private val store: SessionStore, private val path: String) {
    fun fetch(queryParams: Map<String, String>, onComplete: (JSONObject) -> Unit, onError: () -> Unit, retry: Boolean) {
        // Returns at once; the callbacks run later in store.scope.
        store.scope.launch {
            val result = store.repository.fetchWithParams(path, queryParams)
            when {
                // A success with null data yields an empty object.
                result is ApiResult.ApiSuccess -> onComplete(JSONObject(result.data?.toString() ?: "{}"))
                // The retry passes false, so at most two tries happen before onError.
                retry -> fetch(queryParams, onComplete, onError, false)
                else -> onError()
            }
        }
    }
}

class PhoneService(store: SessionStore) : UserDataService(store, "v1/user/phone")

class EmailService(store: SessionStore) : UserDataService(store, "v1/user/email")

/*
 * Holds a backend session; toQueryParams always sends both fields, even as empty strings.
 */
package model

/** A session the backend opened for the user, to be verified. */
data class SessionInfo(
    val sessionId: String,
    val sessionToken: String,
) {
    fun toQueryParams(): Map<String, String> = mapOf("sessionId" to sessionId, "sessionToken" to sessionToken)
}

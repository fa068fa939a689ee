/*
 * Pairs optional token settings with an array of FlowResponses, overriding equality so instances
 * with the same array contents compare equal.
 */
package jalsavel

import app.flow.FlowResponse
import app.flow.TokenTimerSettings

internal data class SNAUseCaseResponse(
    val tokenAsIdUIdAndTimerSettings: TokenTimerSettings? = null,
    val priradorResponse: Array<FlowResponse>?,
) {
    // Arrays are compared by content
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as SNAUseCaseResponse
        if (tokenAsIdUIdAndTimerSettings != other.tokenAsIdUIdAndTimerSettings) return false
        if (!priradorResponse.contentEquals(other.priradorResponse)) return false
        return true
    }

    override fun hashCode(): Int {
        // Mixes both fields with factor 31, hashing the array by content to stay consistent with
        // equals.
        return (tokenAsIdUIdAndTimerSettings?.hashCode() ?: 0) * 31 + priradorResponse.contentHashCode()
    }
}

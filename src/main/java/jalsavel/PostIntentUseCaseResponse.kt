package jalsavel

import app.flow.FlowResponse
import app.flow.OAuthRequest
import app.flow.TokenTimerSettings

/**
 * Result of a full intent attempt (normal or SNA-path).
 *
 * - [priradorResponse] is the FlowResponse to surface; for DEVICE channels this is null.
 * - [isPollingRequired] indicates whether a polling phase follows.
 */
internal data class PostIntentUseCaseResponse(
    val intent: String? = null,
    val priradorResponse: FlowResponse?,
    val tokenAsIdUIdAndTimerSettings: TokenTimerSettings? = null,
    val passkeyRequestStr: String? = null,
    val uid: String? = null,
    val sdkAuthParams: OAuthRequest? = null,
    val isPollingRequired: Boolean,
    val isSNA: Boolean = false,
)

/*
 * Holds a flow's token and timer settings; a null timerSettings leaves the timer off in
 * runChannelsFor.
 */
package app.flow

import com.prirador.v2.android.sdk.network.model.TimerSettings

/** The channel token of a flow, its asset id and uid, and the timer settings for polling. */
data class TokenTimerSettings(
    private val token: String?,
    val asId: String?,
    val uid: String?,
    val timerSettings: TimerSettings? = null,
) {
    fun getToken(): String? = token
}

package jalsavel

import app.flow.TokenTimerSettings

/**
 * The channels one intent asks the runner to start; an absent (null) one is not started.
 * jalsaVel is the silent-auth URL, autoRead the channel to read an OTP from, passkey the passkey
 * request JSON.
 */
internal data class HeadlessConfig(
    val deeplink: String? = null,
    val tokenSettings: TokenTimerSettings? = null,
    val pollingEnabled: Boolean = false,
    val timerEnabled: Boolean = false,
    val jalsaVel: String? = null,
    val autoRead: String? = null,
    val passkey: String? = null,
)

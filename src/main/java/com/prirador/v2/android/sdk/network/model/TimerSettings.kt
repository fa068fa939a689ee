/*
 * Holds nullable interval and timeout Long values, and either may be absent.
 */
package com.prirador.v2.android.sdk.network.model

data class TimerSettings(
    val interval: Long?,
    val timeout: Long?
)

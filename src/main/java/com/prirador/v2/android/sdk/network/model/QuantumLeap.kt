/*
 * Holds an intent state with its channels, token, whether polling is required, and its timer
 * settings.
 */
package com.prirador.v2.android.sdk.network.model

data class QuantumLeap(
    val asId: String,
    val channel: String,
    val channelAuthToken: String,
    val channels: List<String>,
    val intent: String?,
    val pollingRequired: Boolean,
    val state: String,
    val status: String,
    val timerSettings: TimerSettings,
    val uid: String?,
    val communicationMode: String?,
)

/*
 * Pairs a required QuantumLeap with an OneTap that may be absent.
 */
package com.prirador.v2.android.sdk.network.model

data class IntentResponse(
    val quantumLeap: QuantumLeap,
    val oneTap: OneTap?
)

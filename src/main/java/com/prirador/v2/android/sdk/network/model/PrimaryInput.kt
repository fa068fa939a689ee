package com.prirador.v2.android.sdk.network.model

/**
 * Both fields are nullable.
 */
data class PrimaryInput(
    val background: String?,
    val borderColor: String?,
)

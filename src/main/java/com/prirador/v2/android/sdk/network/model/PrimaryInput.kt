package com.prirador.v2.android.sdk.network.model

/**
 * Both fields are nullable; unlike PrimaryButton, this type is internal to the module.
 */
internal data class PrimaryInput(
    val background: String?,
    val borderColor: String?,
)

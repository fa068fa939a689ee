/*
 * Holds button style values; any of them may be null.
 */
package com.prirador.v2.android.sdk.network.model

data class PrimaryButton(
    val background: String?,
    val borderColor: String?,
    val borderRadius: Int?,
    val color: String?,
)

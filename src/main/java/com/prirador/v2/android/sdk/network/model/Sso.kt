/*
 * Holds optional style values for Sso; borderRadius is the only integer among them.
 */
package com.prirador.v2.android.sdk.network.model

data class Sso(
    val background: String?,
    val borderColor: String?,
    val borderRadius: Int?,
    val color: String?
)

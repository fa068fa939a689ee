/*
 * Groups nullable brand, language and links settings; it has no behaviour.
 */
package com.prirador.v2.android.sdk.network.model

data class General(
    val brandLogo: String?,
    val brandName: String?,
    val language: String?,
    val links: Links?
)

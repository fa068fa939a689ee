/*
 * Holds optional body and heading strings, and either may be null.
 */
package com.prirador.v2.android.sdk.network.model

data class Text(
    val body: String?,
    val heading: String?
)

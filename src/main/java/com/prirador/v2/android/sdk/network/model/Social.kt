/*
 * Holds three optional style strings, and each may be null.
 */
package com.prirador.v2.android.sdk.network.model

data class Social(
    val background: String?,
    val border: String?,
    val text: String?
)

/*
 * Holds optional background, border and text strings; any of them may be null.
 */
package com.prirador.v2.android.sdk.network.model

data class Input(
    val background: String?,
    val border: String?,
    val text: String?
)

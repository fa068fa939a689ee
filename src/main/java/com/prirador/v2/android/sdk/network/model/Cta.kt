/*
 * Groups three nullable strings with no behaviour; any of them may be absent.
 */
package com.prirador.v2.android.sdk.network.model

data class Cta(
    val background: String?,
    val border: String?,
    val text: String?
)

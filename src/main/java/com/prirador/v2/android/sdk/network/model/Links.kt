/*
 * Holds optional privacyPolicy and tnc strings; either one may be null.
 */
package com.prirador.v2.android.sdk.network.model

data class Links(
    val privacyPolicy: String?,
    val tnc: String?
)

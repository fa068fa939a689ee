package com.prirador.v2.android.sdk.network.model

/**
 * The identities stored for the user; either list may be absent.
 */
data class UserDetails(
    val mobile: List<Mobile>?,
    val email: List<Email>?
)

/*
 * Describes one channel; every field, including OTP length, is nullable.
 */
package com.prirador.v2.android.sdk.network.model

data class Channel(
    val communicationMode: String?,
    val logo: String?,
    val name: String?,
    val otpLength: Int?,
    val type: String?
)

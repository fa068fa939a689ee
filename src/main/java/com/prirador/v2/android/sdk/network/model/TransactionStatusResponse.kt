/*
 * Bundles the parts of a transaction status; only oneTap and quantumLeap may be null.
 */
package com.prirador.v2.android.sdk.network.model

data class TransactionStatusResponse(
    val authDetail: AuthDetail,
    val config: Config,
    val oneTap: OneTap?,
    val otpVerificationDetail: OtpVerificationDetail,
    val quantumLeap: QuantumLeap?
)

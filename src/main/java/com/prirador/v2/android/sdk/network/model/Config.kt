/*
 * Bundles six nullable settings, five booleans and a language string, with no defaults or JSON
 * conversion.
 */
package com.prirador.v2.android.sdk.network.model

data class Config(
    val isPopUpDisabled: Boolean?,
    val isSecureSdkEnabled: Boolean?,
    val isJalsaVelEnabled: Boolean?,
    val isWebauthnEnabled: Boolean?,
    val isWebauthnRegistered: Boolean?,
    val lang: String?
)

/*
 * Gathers the merchant configuration reply. Every field may be null, so callers must handle any
 * missing part.
 */
package com.prirador.v2.android.sdk.network.model

data class MerchantConfigResponse(
    val authType: String?,
    val channelConfig: List<ChannelConfig>?,
    val isMFAEnabled: Boolean?,
    val merchant: Merchant?,
    val uiConfig: UiConfig?,
    val userDetails: UserDetails?
)

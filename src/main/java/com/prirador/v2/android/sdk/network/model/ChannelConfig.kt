/*
 * Holds channels for one identifier type, plus nullable mandatory and verified flags.
 */
package com.prirador.v2.android.sdk.network.model

data class ChannelConfig(
    val channel: List<Channel>?,
    val identifierType: String?,
    val mandatory: Boolean?,
    val verified: Boolean?
)

/*
 * Turns a mobile entry into an AccountOption, passing name, value, uiId and logo by position.
 */
package com.prirador.v2.android.sdk.network.model

import model.AccountOption

data class Mobile(
    val logo: String?,
    val uiId: String,
    val value: String,
    val name: String?
) {

    fun toOneTapIdentity() = AccountOption(name, value, uiId, logo)
}

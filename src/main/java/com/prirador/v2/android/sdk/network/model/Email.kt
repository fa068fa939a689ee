/*
 * Holds an email entry and converts it to an AccountOption, passing name, value, uiId and logo
 * positionally.
 */
package com.prirador.v2.android.sdk.network.model

import model.AccountOption

data class Email(
    val logo: String?,
    val uiId: String,
    val value: String,
    val name: String?
) {
    fun toOneTapIdentity(): AccountOption {
        return AccountOption(name ,value, uiId, logo)
    }
}

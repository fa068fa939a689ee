/*
 * A model holding one background string, which may be null.
 */
package com.prirador.v2.android.sdk.network.model

data class Widget(
    val background: String?
)

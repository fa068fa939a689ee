/*
 * Holds an optional color value, which is null when not supplied.
 */
package com.prirador.v2.android.sdk.network.model

data class Body(
    val color: String?
)

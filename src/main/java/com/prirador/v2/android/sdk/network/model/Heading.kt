/*
 * Holds one optional color string for a heading; it has no behavior of its own.
 */
package com.prirador.v2.android.sdk.network.model

data class Heading(
    val color: String?
)

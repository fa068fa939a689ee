/*
 * Groups the optional style sections for Sx, and any section may be null.
 */
package com.prirador.v2.android.sdk.network.model

data class Sx(
    val body: Body?,
    val heading: Heading?,
    val primaryButton: PrimaryButton?,
    val primaryInput: PrimaryInput?,
    val sso: Sso?,
    val widget: WidgetX?
)

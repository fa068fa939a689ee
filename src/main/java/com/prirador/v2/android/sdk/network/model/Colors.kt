/*
 * Groups optional color settings for CTA, input, social, text, widget and theme.
 */
package com.prirador.v2.android.sdk.network.model

data class Colors(
    val cta: Cta?,
    val input: Input?,
    val social: Social?,
    val text: Text?,
    val theme: String?,
    val widget: Widget?
)

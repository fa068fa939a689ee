/*
 * Bundles four optional UI configuration sections, and each may be null.
 */
package com.prirador.v2.android.sdk.network.model

data class UiConfig(
    val colors: Colors?,
    val general: General?,
    val sx: Sx?,
    val widget: WidgetXX?
)

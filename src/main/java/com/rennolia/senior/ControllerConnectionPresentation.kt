/*
 * Bundles a connection label, a text color, a background resource and an optional warning for
 * display.
 */
package com.rennolia.senior

data class ControllerConnectionPresentation(
    val label: String,
    val textColor: Int,
    val backgroundRes: Int,
    val warning: String?,
)

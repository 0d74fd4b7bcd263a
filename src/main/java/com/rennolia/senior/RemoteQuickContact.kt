/*
 * Holds one speed-dial slot's number, display label and phone.
 */
package com.rennolia.senior

data class RemoteQuickContact(
    val slot: Int,
    val label: String,
    val phone: String
)

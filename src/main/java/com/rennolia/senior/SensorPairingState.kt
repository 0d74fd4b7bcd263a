/*
 * Holds a sensor's pairing status, with its current code and that code's expiry.
 */
package com.rennolia.senior

data class SensorPairingState(
    val paired: Boolean,
    val code: String?,
    val expiresAtMs: Long,
    val newlyRegistered: Boolean
)

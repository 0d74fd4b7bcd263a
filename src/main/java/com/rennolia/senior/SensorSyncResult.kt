/*
 * Reports the outcome of one sync: registration, pairing code and whether config changed.
 */
package com.rennolia.senior

data class SensorSyncResult(
    val newlyRegistered: Boolean,
    val pairingCode: String?,
    val pairingExpiresAtMs: Long,
    val configApplied: Boolean
)

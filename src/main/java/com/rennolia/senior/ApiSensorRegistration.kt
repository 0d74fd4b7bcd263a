/*
 * Carries a device id, token, pairing code and the pairing code's expiry time.
 */
package com.rennolia.senior

data class ApiSensorRegistration(
    val deviceId: String,
    val deviceToken: String,
    val pairingCode: String,
    val pairingExpiresAtMs: Long
)

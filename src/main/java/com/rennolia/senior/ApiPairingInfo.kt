/*
 * Pairs a pairing code with the time in milliseconds at which it expires.
 */
package com.rennolia.senior

data class ApiPairingInfo(val pairingCode: String, val pairingExpiresAtMs: Long)

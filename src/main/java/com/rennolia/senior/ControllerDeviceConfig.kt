/*
 * Immutable snapshot of one device's name, quick-button count, contacts and config version.
 */
package com.rennolia.senior

data class ControllerDeviceConfig(
    val deviceId: String,
    val displayName: String,
    val quickButtonCount: Int,
    val contacts: List<RemoteQuickContact>,
    val configVersion: Long
)

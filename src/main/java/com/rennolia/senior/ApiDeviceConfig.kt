/*
 * Carries one device configuration: its version, button count, contact list and update timestamp.
 */
package com.rennolia.senior

data class ApiDeviceConfig(
    val version: Long,
    val buttonCount: Int,
    val contacts: List<ApiContact>,
    val updatedAtMs: Long,
)

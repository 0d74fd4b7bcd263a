/*
 * Summarizes a device with a required status and a config version that may be null.
 */
package com.rennolia.senior

data class ApiDeviceSummary(val deviceId: String, val displayName: String, val status: ApiDeviceStatus, val configVersion: Long?)

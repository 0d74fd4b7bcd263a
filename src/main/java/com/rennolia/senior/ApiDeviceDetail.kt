/*
 * Joins a device's id and display name with a status, a config and a latest alert, each of which
 * may be null.
 */
package com.rennolia.senior

data class ApiDeviceDetail(
    val deviceId: String,
    val displayName: String,
    val status: ApiDeviceStatus?,
    val config: ApiDeviceConfig?,
    val latestAlert: ApiRemoteAlertStatus?,
)

/*
 * Holds battery percent plus activity, check and update timestamps, each of which may be null.
 */
package com.rennolia.senior

data class ApiDeviceStatus(
    val batteryPercent: Int?,
    val lastActivityMs: Long?,
    val checkedAtMs: Long?,
    val updatedAtMs: Long?,
)

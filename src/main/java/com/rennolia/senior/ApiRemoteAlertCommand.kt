/*
 * Describes a remote alert command by its id plus its creation and expiry times in milliseconds.
 */
package com.rennolia.senior

data class ApiRemoteAlertCommand(
    val commandId: Long,
    val createdAtMs: Long,
    val expiresAtMs: Long,
)

/*
 * Holds one remote alert command's id, creation and expiry times, nullable timestamps for later
 * stages, optional stop and failure codes, and a state string.
 */
package com.rennolia.senior

data class ApiRemoteAlertStatus(
    val commandId: Long,
    val createdAtMs: Long,
    val expiresAtMs: Long,
    val sentAtMs: Long?,
    val acknowledgedAtMs: Long?,
    val receivedAtMs: Long?,
    val playingAtMs: Long?,
    val stoppedAtMs: Long?,
    val stopReason: String?,
    val failedAtMs: Long?,
    val failureCode: String?,
    val cancelRequestedAtMs: Long?,
    val cancelSentAtMs: Long?,
    val state: String
)

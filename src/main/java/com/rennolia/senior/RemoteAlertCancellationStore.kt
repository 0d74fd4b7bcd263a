package com.rennolia.senior

import android.content.Context

/**
 * Remembers the highest cancelled remote-alert command id for 24 hours. Any id at or below that
 * maximum counts as cancelled until the window lapses.
 */
object RemoteAlertCancellationStore {
    private const val CANCEL_TTL_MS = 24L * 60 * 60 * 1000

    fun markCancelled(context: Context, commandId: Long) {
        if (commandId <= 0L) return
        val prefs = context.getSharedPreferences("remote_alert_cancel", Context.MODE_PRIVATE)
        prefs.edit()
            .putLong("max_cancelled_command_id", maxOf(prefs.getLong("max_cancelled_command_id", 0L), commandId))
            .putLong("updated_at_ms", System.currentTimeMillis())
            .apply()
    }

    fun isCancelled(context: Context, commandId: Long): Boolean {
        if (commandId <= 0L) return false
        val prefs = context.getSharedPreferences("remote_alert_cancel", Context.MODE_PRIVATE)
        val updatedAt = prefs.getLong("updated_at_ms", 0L)
        // Each mark restarts the 24-hour window; once it lapses or was never set, all state is
        // cleared, so nothing reads as cancelled.
        if (updatedAt <= 0L || System.currentTimeMillis() - updatedAt > CANCEL_TTL_MS) {
            prefs.edit().clear().apply()
            return false
        }
        // With 42 stored, id 40 is cancelled and id 43 is not.
        return commandId <= prefs.getLong("max_cancelled_command_id", 0L)
    }
}

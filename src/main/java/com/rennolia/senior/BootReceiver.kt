/*
 * Runs on device boot or app update, and only when the stored role is sensor. It restarts the
 * unlock monitor, ensures the periodic status job and schedules the delayed boot recovery job. It
 * then records the boot time, the action and each start result in the background_runtime
 * preferences.
 */
package com.rennolia.senior

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val action = intent?.action
        val shouldStart = action == Intent.ACTION_BOOT_COMPLETED ||
            action == Intent.ACTION_MY_PACKAGE_REPLACED
        // Other broadcasts are ignored, and so are devices with the controller role or no role
        // yet.
        if (shouldStart && AppRoleStore.get(context) == AppRoleStore.ROLE_SENSOR) {
            val appContext = context.applicationContext
            val startedMonitor = UnlockMonitorService.ensureStarted(appContext)
            val startedPeriodicJob = BackgroundScheduler.ensureScheduled(appContext)
            val startedBootRecovery = BackgroundScheduler.scheduleBootRecovery(appContext)
            appContext
                .getSharedPreferences("background_runtime", Context.MODE_PRIVATE)
                .edit()
                .putLong("last_boot_received_ms", System.currentTimeMillis())
                .putString("last_boot_action", action ?: "")
                .putBoolean("last_unlock_monitor_start_requested", startedMonitor)
                .putBoolean("last_boot_periodic_scheduled", startedPeriodicJob)
                .putBoolean("last_boot_recovery_scheduled", startedBootRecovery)
                .apply()
        }
    }
}

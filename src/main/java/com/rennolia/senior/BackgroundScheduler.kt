/*
 * Schedules StatusJobService through JobScheduler in two ways. The first is a persisted periodic
 * job that runs every 15 minutes and needs any network. The second is a one-shot boot recovery job
 * that waits 5 seconds and backs off exponentially from 30 seconds. Both methods return whether
 * JobScheduler accepted the job.
 */
package com.rennolia.senior

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context

object BackgroundScheduler {
    const val JOB_ID = 41001
    const val BOOT_RECOVERY_JOB_ID = 41002

    private const val PREFS = "background_scheduler"
    private const val KEY_NETWORK_AWARE_V1 = "network_aware_v1"
    /**
     * 15 × 60 × 1000 = 900,000 ms.
     */
    private const val PERIOD_MS = 15L * 60L * 1_000L
    private const val BOOT_SETTLE_MS = 5_000L
    private const val RETRY_BACKOFF_MS = 30_000L

    fun ensureScheduled(context: Context): Boolean {
        val appContext = context.applicationContext
        val scheduler = appContext.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Cancel the periodic job once so it gets rescheduled with the current constraints.
        if (!prefs.getBoolean(KEY_NETWORK_AWARE_V1, false)) {
            scheduler.cancel(JOB_ID)
            // The flag makes this cancel happen only on the first call after install or a data
            // clear.
            prefs.edit().putBoolean(KEY_NETWORK_AWARE_V1, true).apply()
        }

        // A pending periodic job is left as it is, so its constraints change only through the
        // one-time cancel above.
        val alreadyScheduled = scheduler.allPendingJobs.any { it.id == JOB_ID }
        if (alreadyScheduled) {
            return true
        }

        val component = ComponentName(appContext, StatusJobService::class.java)
        val job = JobInfo.Builder(JOB_ID, component)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPeriodic(PERIOD_MS)
            .setPersisted(true)
            .build()
        return scheduler.schedule(job) == JobScheduler.RESULT_SUCCESS
    }

    fun scheduleBootRecovery(context: Context): Boolean {
        val appContext = context.applicationContext
        val scheduler = appContext.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        val component = ComponentName(appContext, StatusJobService::class.java)
        // Each call replaces any pending recovery job, which restarts its 5-second delay.
        scheduler.cancel(BOOT_RECOVERY_JOB_ID)

        val job = JobInfo.Builder(BOOT_RECOVERY_JOB_ID, component)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setMinimumLatency(BOOT_SETTLE_MS)
            .setBackoffCriteria(
                RETRY_BACKOFF_MS,
                JobInfo.BACKOFF_POLICY_EXPONENTIAL,
            )
            .build()
        return scheduler.schedule(job) == JobScheduler.RESULT_SUCCESS
    }
}

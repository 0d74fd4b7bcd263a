package com.rennolia.senior

import android.app.job.JobParameters
import android.app.job.JobService

/**
 * Runs the periodic and boot-recovery jobs of BackgroundScheduler: one server sync off the main
 * thread; a failed sync asks JobScheduler for a retry.
 */
class StatusJobService : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        Thread {
            val synced = try {
                SensorServerSync.syncNow(applicationContext)
                true
            } catch (_: Exception) {
                false
            }
            jobFinished(params, !synced)
        }.start()
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean = true
}

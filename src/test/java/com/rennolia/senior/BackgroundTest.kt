/*
 * Robolectric tests of the background pieces. They check that BootReceiver schedules both jobs and
 * starts UnlockMonitorService only in the sensor role. They check that the service's receiver
 * writes the unlock time and source to the status preferences. They check that StatusJobService
 * finishes a sync against TestHost.server without asking for a reschedule.
 */
package com.rennolia.senior

import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.PersistableBundle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Boot, the scheduled jobs and the unlock monitor. */
@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Re-queried on every access: the set of pending job ids.
     */
    private val jobs get() = app.getSystemService(JobScheduler::class.java).allPendingJobs.map { it.id }.toSet()

    @Test
    fun bootStartsTheMonitorAndJobsForTheSensorOnly() {
        AppRoleStore.set(app, AppRoleStore.ROLE_CONTROLLER)
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        // In the controller role, boot schedules nothing.
        assertTrue(jobs.isEmpty())

        AppRoleStore.set(app, AppRoleStore.ROLE_SENSOR)
        // Drains the shadow's record of started services, so the check below sees only the one
        // started by this boot.
        while (shadowOf(app).nextStartedService != null) Unit
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(setOf(BackgroundScheduler.JOB_ID, BackgroundScheduler.BOOT_RECOVERY_JOB_ID), jobs)
        assertEquals(UnlockMonitorService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        // BootReceiver records the boot-recovery flag in the "background_runtime" preferences.
        assertTrue(app.getSharedPreferences("background_runtime", Context.MODE_PRIVATE).getBoolean("last_boot_recovery_scheduled", false))
    }

    @Test
    fun unlockMonitorRecordsEachUnlock() {
        Robolectric.buildService(UnlockMonitorService::class.java).create().get()
        app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        TestHost.idle()
        val status = app.getSharedPreferences(DeviceStatusCollector.PREFS_STATUS, Context.MODE_PRIVATE)
        // The unlock values are read only after TestHost.idle(), and the time must be positive.
        assertTrue(status.getLong(DeviceStatusCollector.KEY_LAST_UNLOCK_ACTIVITY, 0L) > 0L)
        assertEquals("unlock", status.getString(DeviceStatusCollector.KEY_LAST_ACTIVITY_SOURCE, null))
    }

    @Test
    fun jobServiceRunsASyncAndFinishes() {
        TestHost.server
        AppRoleStore.set(app, AppRoleStore.ROLE_SENSOR)
        val service = Robolectric.buildService(StatusJobService::class.java).create().get()
        // Uses the periodic job's id; the other constructor arguments are empty or null.
        val params = JobParameters(null, null, BackgroundScheduler.JOB_ID, PersistableBundle(), Bundle(), null, 0, false, false, false, null, null, null)
        assertTrue(service.onStartJob(params))
        // onStartJob returns true and calls jobFinished on its own thread, so the test waits for
        // it.
        TestHost.waitFor { shadowOf(service).isJobFinished }
        // No reschedule means syncNow returned without throwing.
        assertFalse(shadowOf(service).isRescheduleNeeded)
        // The sync stored sensor credentials, and the server holds a status for that device.
        assertNotNull(TestHost.server.deviceById(ServerAuthStore.sensor(app)!!.deviceId)!!.status)
    }
}

/*
 * Foreground service for the sensor role. onCreate creates a minimum-importance channel, posts an
 * ongoing notification, enters the foreground and registers a runtime receiver for
 * ACTION_USER_PRESENT. Each unlock calls DeviceStatusCollector.recordUnlockActivity. START_STICKY
 * asks the system to recreate the service after it is killed, and onDestroy unregisters the
 * receiver. The companion functions start and stop it from elsewhere.
 */
package com.rennolia.senior

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

/**
 * Foreground service of the sensor role that records every unlock (ACTION_USER_PRESENT) as the
 * last activity.
 */
class UnlockMonitorService : Service() {
    private val unlockReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // A null intent or any other action is ignored.
            if (intent?.action == Intent.ACTION_USER_PRESENT) {
                DeviceStatusCollector.recordUnlockActivity(context)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.sensor_mode_label), NotificationManager.IMPORTANCE_MIN)
        )
        val notification: Notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.sensor_mode_label))
            .setContentText(getString(R.string.sensor_background_active))
            .setOngoing(true)
            .build()
        // After a startForegroundService start, the service must call startForeground promptly, so
        // it is done in onCreate.
        startForeground(NOTIFICATION_ID, notification)
        // The receiver lives exactly as long as the service, from this registration until
        // onDestroy.
        registerReceiver(unlockReceiver, IntentFilter(Intent.ACTION_USER_PRESENT))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        unregisterReceiver(unlockReceiver)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL_ID = "unlock_monitor"
        private const val NOTIFICATION_ID = 41010

        /** False when the system refused the start. */
        fun ensureStarted(context: Context): Boolean = try {
            ContextCompat.startForegroundService(context, Intent(context, UnlockMonitorService::class.java))
            true
        } catch (_: Exception) {
            false
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, UnlockMonitorService::class.java))
        }
    }
}

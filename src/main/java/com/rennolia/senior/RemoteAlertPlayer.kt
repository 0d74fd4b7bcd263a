/*
 * Plays one remote alert at a time. `start` and `stop` may be called from any thread, but their
 * bodies are posted to the main looper, so the player, the timeout and activeCommandId are changed
 * on one thread. `start` replaces any ringing alert, then starts a looping alarm-usage
 * MediaPlayer, shows the notification, reports "playing" and schedules a timeout at the expiry.
 * `stop` acts only for the command now ringing, so a stale stop for a replaced alert is ignored.
 * `release` undoes everything start set up.
 */
package com.rennolia.senior

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat

/**
 * Rings a remote alert: raw/remote_alert looping at alarm volume, with a high-priority
 * notification whose full-screen intent is the stop screen, until the user, the controller or the
 * alert's expiry stops it. Each step is reported to the server.
 */
object RemoteAlertPlayer {
    private const val CHANNEL_ID = "remote_alert"
    private const val NOTIFICATION_ID = 41020
    /**
     * Main-looper handler that serializes all state changes and runs the expiry timeout.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var player: MediaPlayer? = null
    private var timeout: Runnable? = null

    /** The command that is ringing now, or 0. */
    @Volatile
    var activeCommandId = 0L
        private set

    fun start(context: Context, commandId: Long, expiresAtMs: Long) {
        handler.post {
            // A newer alert replaces the one still ringing; the server has already ended that one.
            if (activeCommandId != 0L) release(context)
            activeCommandId = commandId
            player = MediaPlayer().apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
                setDataSource(context, Uri.parse("android.resource://${context.packageName}/${R.raw.remote_alert}"))
                isLooping = true
                prepare()
                start()
            }
            showNotification(context, commandId)
            RemoteAlertEventReporter.report(context, commandId, "playing")
            // The delay is expiresAtMs minus now, floored at 0. An expiry 30,000 ms ahead rings
            // for 30 s; an expiry already past stops with "timeout" on the next handler turn.
            timeout = Runnable { stop(context, commandId, "timeout") }.also {
                handler.postDelayed(it, (expiresAtMs - System.currentTimeMillis()).coerceAtLeast(0L))
            }
        }
    }

    /** Stops [commandId] if it is the one ringing; the reason is user, controller or timeout. */
    fun stop(context: Context, commandId: Long, reason: String) {
        handler.post {
            // A command id of 0 is what the stop screen passes when its extra is missing, so
            // nothing is stopped in that case.
            if (commandId == 0L || commandId != activeCommandId) return@post
            release(context)
            RemoteAlertEventReporter.report(context, commandId, "stopped", reason)
        }
    }

    private fun release(context: Context) {
        // Removing the pending timeout keeps an old callback from firing later. stop's id check
        // would ignore it anyway.
        timeout?.let { handler.removeCallbacks(it) }
        timeout = null
        player?.run {
            stop()
            release()
        }
        player = null
        activeCommandId = 0L
        context.getSystemService(NotificationManager::class.java).cancel(NOTIFICATION_ID)
    }

    private fun showNotification(context: Context, commandId: Long) {
        val manager = context.getSystemService(NotificationManager::class.java)
        // Re-creating an existing channel id leaves the channel in place. The channel is silent
        // because the MediaPlayer makes the sound.
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.remote_alert_channel_name),
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = context.getString(R.string.remote_alert_channel_description)
                setSound(null, null)
            }
        )
        // The same stop-screen intent serves both the tap and the full-screen launch.
        val stopScreen = stopIntent(context, commandId, stopNow = false)
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_remote_alert_notification)
            .setContentTitle(context.getString(R.string.remote_alert_playing_title))
            .setContentText(context.getString(R.string.remote_alert_playing_text))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setOngoing(true)
            .setContentIntent(stopScreen)
            .setFullScreenIntent(stopScreen, true)
            .addAction(0, context.getString(R.string.remote_alert_stop), stopIntent(context, commandId, stopNow = true))
            .build()
        manager.notify(NOTIFICATION_ID, notification)
    }

    /**
     * Request codes 0 and 1 keep the two PendingIntents distinct. With equal codes,
     * FLAG_UPDATE_CURRENT would merge them and the later extras, including EXTRA_STOP_NOW, would
     * overwrite the earlier ones.
     */
    private fun stopIntent(context: Context, commandId: Long, stopNow: Boolean): PendingIntent =
        PendingIntent.getActivity(
            context,
            if (stopNow) 1 else 0,
            Intent(context, RemoteAlertStopActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(RemoteAlertStopActivity.EXTRA_COMMAND_ID, commandId)
                .putExtra(RemoteAlertStopActivity.EXTRA_STOP_NOW, stopNow),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
}

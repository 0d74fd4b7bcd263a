/*
 * Firebase messaging entry point on the sensor phone. A new token is passed to PushRegistration.
 * Data messages without a numeric command_id are ignored. "remote_alert" acknowledges on a
 * background thread, reports "received" and starts the player unless that command is already
 * cancelled. "remote_alert_cancel" records the cancellation before stopping, and other types do
 * nothing.
 */
package com.rennolia.senior

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Receives the sensor's pushes: a new FCM token, a controller's alert and its cancellation.
 */
class RemoteAlertMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        PushRegistration.onNewToken(applicationContext, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val context = applicationContext
        val commandId = message.data["command_id"]?.toLongOrNull() ?: return
        when (message.data["type"]) {
            "remote_alert" -> {
                // An alert without a numeric expiry is dropped before any acknowledgement or
                // report.
                val expiresAtMs = message.data["expires_at_ms"]?.toLongOrNull() ?: return
                Thread {
                    try {
                        // Acknowledgement failures are swallowed, and without sensor credentials
                        // no acknowledgement is sent. Playback does not wait for either.
                        ServerAuthStore.sensor(context)?.let { ApiClient.acknowledgeRemoteAlert(it.deviceToken, commandId) }
                    } catch (_: Exception) {
                    }
                }.start()
                RemoteAlertEventReporter.report(context, commandId, "received")
                // A cancel push can overtake the alert itself.
                if (!RemoteAlertCancellationStore.isCancelled(context, commandId)) {
                    RemoteAlertPlayer.start(context, commandId, expiresAtMs)
                }
            }
            "remote_alert_cancel" -> {
                // Recording the cancellation first means an alert for this command that arrives
                // later will not start.
                RemoteAlertCancellationStore.markCancelled(context, commandId)
                RemoteAlertPlayer.stop(context, commandId, "controller")
            }
        }
    }
}

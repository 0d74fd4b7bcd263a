package com.rennolia.senior

import android.content.Context

/**
 * Sends a remote-alert event for a positive command id on a new thread, using the sensor
 * credentials. Calls made without those credentials return and send nothing.
 */
object RemoteAlertEventReporter {
    fun report(context: Context, commandId: Long, event: String, reason: String? = null) {
        if (commandId <= 0L) return
        val appContext = context.applicationContext
        Thread {
            val auth = ServerAuthStore.sensor(appContext) ?: return@Thread
            // Makes up to three attempts, waiting 500 ms after the first failure and 1000 ms after
            // the second; the third failure ends the thread silently.
            repeat(3) { attempt ->
                try {
                    ApiClient.reportRemoteAlertEvent(auth.deviceToken, commandId, event, reason)
                    return@Thread
                } catch (_: Exception) {
                    if (attempt < 2) {
                        try {
                            Thread.sleep(500L * (attempt + 1))
                        } catch (_: InterruptedException) {
                            // An interrupt during the wait gives up without further attempts.
                            return@Thread
                        }
                    }
                }
            }
        }.start()
    }
}

/*
 * Holds this device's push token and sends it to the server, only when the app role is sensor. The
 * flow runs ensureRegistered, then onNewToken, then uploadAsync, then uploadIfPossible. The last
 * uploaded device id and token are saved in the same preferences file, so repeat uploads are
 * skipped until either value changes or clearServerBinding drops them.
 */
package com.rennolia.senior

import android.content.Context
import android.content.SharedPreferences
import com.google.firebase.messaging.FirebaseMessaging

object PushRegistration {
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("push_registration", Context.MODE_PRIVATE)

    fun ensureRegistered(context: Context) {
        if (AppRoleStore.get(context) != AppRoleStore.ROLE_SENSOR) return
        // The token fetch completes asynchronously; failed tasks and blank tokens are dropped
        // without retry.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) return@addOnCompleteListener
            val token = task.result.orEmpty().trim()
            if (token.isNotBlank()) onNewToken(context.applicationContext, token)
        }
    }

    fun onNewToken(context: Context, token: String) {
        val value = token.trim()
        if (value.isBlank()) return
        // The token is saved before the upload, so a later upload attempt can reuse it even if
        // this one fails.
        prefs(context).edit().putString("fcm_registration_token", value).apply()
        uploadAsync(context.applicationContext)
    }

    fun uploadIfPossible(context: Context) {
        if (AppRoleStore.get(context) != AppRoleStore.ROLE_SENSOR) return
        // Without sensor credentials, nothing is uploaded and the token waits in preferences.
        val auth = ServerAuthStore.sensor(context) ?: return
        val token = prefs(context).getString("fcm_registration_token", "").orEmpty().trim()
        if (token.isBlank()) return
        val state = prefs(context)
        // Skips the call when this exact device id and token pair was already sent.
        if (
            state.getString("uploaded_device_id", "") == auth.deviceId &&
            state.getString("uploaded_fcm_token", "") == token
        ) {
            return
        }
        // Blocking network call; uploadAsync runs this on a background thread.
        ApiClient.registerSensorPush(auth.deviceToken, token)
        // commit writes synchronously; this is acceptable here because the method runs on the
        // background thread.
        state.edit()
            .putString("uploaded_device_id", auth.deviceId)
            .putString("uploaded_fcm_token", token)
            .commit()
    }

    fun uploadAsync(context: Context) {
        // Exceptions from the upload are swallowed, which leaves the uploaded markers unchanged so
        // a later call retries.
        Thread {
            try {
                uploadIfPossible(context.applicationContext)
            } catch (_: Exception) {
            }
        }.start()
    }

    /**
     * Removes only the upload record, keeping the token, so the next uploadIfPossible sends it
     * again.
     */
    fun clearServerBinding(context: Context) {
        prefs(context).edit()
            .remove("uploaded_device_id")
            .remove("uploaded_fcm_token")
            .apply()
    }
}

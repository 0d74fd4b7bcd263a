/*
 * Keeps this phone's server state in the "server_auth" SharedPreferences, as two independent key
 * groups: one for the sensor role and one for the controller role. The credential readers return
 * null unless both the id and the token are non-blank, which makes callers register. Most writes
 * use commit(), which is synchronous, so a read right after a save sees the new values;
 * ControllerActivity's ensureController depends on this. Only the pairing-intro flag is written
 * with apply().
 */
package com.rennolia.senior

import android.content.Context
import android.content.SharedPreferences

/**
 * Server credentials and pairing state of this phone, for the sensor and the controller role.
 */
object ServerAuthStore {
    private const val KEY_DEVICE_ID = "sensor_device_id"
    private const val KEY_DEVICE_TOKEN = "sensor_device_token"
    private const val KEY_PAIRING_CODE = "sensor_pairing_code"
    private const val KEY_PAIRING_EXPIRES = "sensor_pairing_expires_at_ms"
    private const val KEY_PAIRED = "sensor_paired"
    private const val KEY_CONFIG_VERSION = "sensor_config_version"
    private const val KEY_PAIRING_INTRO = "sensor_pairing_intro_shown"
    private const val KEY_CONTROLLER_ID = "controller_id"
    private const val KEY_CONTROLLER_TOKEN = "controller_token"
    private const val KEY_CONTROLLER_TIER = "controller_subscription_tier"
    private const val KEY_CONTROLLER_LIMIT = "controller_device_limit"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("server_auth", Context.MODE_PRIVATE)

    /**
     * Returns null when either value is missing or blank.
     */
    fun sensor(context: Context): SensorCredentials? {
        val prefs = prefs(context)
        val id = prefs.getString(KEY_DEVICE_ID, null)
        val token = prefs.getString(KEY_DEVICE_TOKEN, null)
        if (id.isNullOrBlank() || token.isNullOrBlank()) return null
        return SensorCredentials(id, token)
    }

    /**
     * A new registration always starts unpaired with its own code and expiry. The config version
     * is left as it is.
     */
    fun saveSensor(context: Context, registration: ApiSensorRegistration) {
        prefs(context).edit()
            .putString(KEY_DEVICE_ID, registration.deviceId)
            .putString(KEY_DEVICE_TOKEN, registration.deviceToken)
            .putString(KEY_PAIRING_CODE, registration.pairingCode)
            .putLong(KEY_PAIRING_EXPIRES, registration.pairingExpiresAtMs)
            .putBoolean(KEY_PAIRED, false)
            .commit()
    }

    /**
     * Replaces only the code and its expiry; the paired flag is untouched.
     */
    fun saveSensorPairingCode(context: Context, info: ApiPairingInfo) {
        prefs(context).edit()
            .putString(KEY_PAIRING_CODE, info.pairingCode)
            .putLong(KEY_PAIRING_EXPIRES, info.pairingExpiresAtMs)
            .commit()
    }

    /**
     * Returns "" when no code is stored, as after markSensorPaired or clearSensorRegistration.
     */
    fun sensorPairingCode(context: Context): String =
        prefs(context).getString(KEY_PAIRING_CODE, "").orEmpty()

    /**
     * Returns 0 when no expiry is stored.
     */
    fun sensorPairingExpiresAt(context: Context): Long =
        prefs(context).getLong(KEY_PAIRING_EXPIRES, 0L)

    fun isSensorPaired(context: Context): Boolean = prefs(context).getBoolean(KEY_PAIRED, false)

    /** A paired sensor needs no code any more. */
    fun markSensorPaired(context: Context) {
        prefs(context).edit()
            .putBoolean(KEY_PAIRED, true)
            .remove(KEY_PAIRING_CODE)
            .remove(KEY_PAIRING_EXPIRES)
            .commit()
    }

    /** Drops the sensor's registration, so the next sync registers it anew. */
    fun clearSensorRegistration(context: Context) {
        // Also clears the config version, so a new registration reads 0. The pairing-intro flag
        // and the controller keys stay.
        prefs(context).edit()
            .remove(KEY_DEVICE_ID)
            .remove(KEY_DEVICE_TOKEN)
            .remove(KEY_PAIRING_CODE)
            .remove(KEY_PAIRING_EXPIRES)
            .remove(KEY_PAIRED)
            .remove(KEY_CONFIG_VERSION)
            .commit()
        PushRegistration.clearServerBinding(context)
    }

    /**
     * Returns 0 until a version is saved or after the registration is cleared.
     */
    fun sensorConfigVersion(context: Context): Long = prefs(context).getLong(KEY_CONFIG_VERSION, 0L)

    fun saveSensorConfigVersion(context: Context, version: Long) {
        prefs(context).edit().putLong(KEY_CONFIG_VERSION, version).commit()
    }

    fun pairingIntroShown(context: Context): Boolean = prefs(context).getBoolean(KEY_PAIRING_INTRO, false)

    fun markPairingIntroShown(context: Context) {
        // apply() writes in the background; this is the only writer here that does not block.
        prefs(context).edit().putBoolean(KEY_PAIRING_INTRO, true).apply()
    }

    fun controller(context: Context): ControllerCredentials? {
        val prefs = prefs(context)
        val id = prefs.getString(KEY_CONTROLLER_ID, null)
        val token = prefs.getString(KEY_CONTROLLER_TOKEN, null)
        if (id.isNullOrBlank() || token.isNullOrBlank()) return null
        // Tier and limit read 0 when absent.
        return ControllerCredentials(
            controllerId = id,
            controllerToken = token,
            subscriptionTier = prefs.getInt(KEY_CONTROLLER_TIER, 0),
            deviceLimit = prefs.getInt(KEY_CONTROLLER_LIMIT, 0),
        )
    }

    /**
     * Overwrites all four controller values together.
     */
    fun saveController(context: Context, registration: ApiControllerRegistration) {
        prefs(context).edit()
            .putString(KEY_CONTROLLER_ID, registration.controllerId)
            .putString(KEY_CONTROLLER_TOKEN, registration.controllerToken)
            .putInt(KEY_CONTROLLER_TIER, registration.subscriptionTier)
            .putInt(KEY_CONTROLLER_LIMIT, registration.deviceLimit)
            .commit()
    }
}

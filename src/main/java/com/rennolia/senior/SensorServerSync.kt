/*
 * Registers this device with the server as a sensor, keeps its pairing code current, uploads
 * status and pulls speed-dial configuration. syncNow is the entry point. After a role check it
 * calls syncRegistered, which runs ensureRegistered, uploads the push token, optionally takes a
 * status snapshot, posts battery and activity, then fetches config. Config is written into the
 * speed-dial preferences only when its version is newer than the stored one. Credentials, pairing
 * data and config version all live in ServerAuthStore, and pairingState builds on ensureRegistered
 * to refresh codes.
 */
package com.rennolia.senior

import android.content.Context

object SensorServerSync {
    /**
     * Preference file that applyRemoteConfigIfNewer fills with slot labels, phones and the button
     * count.
     */
    private const val PREFS_SPEED_DIAL = "speed_dial"
    private const val KEY_COUNT = "speed_dial_count"

    /**
     * Synchronized on the object, so concurrent callers cannot both find no credentials and
     * register twice.
     */
    @Synchronized
    fun ensureRegistered(context: Context): SensorPairingState {
        // If credentials are stored, the device is already registered, so the state is rebuilt
        // from storage and a blank code becomes null.
        ServerAuthStore.sensor(context)?.let {
            return SensorPairingState(
                paired = ServerAuthStore.isSensorPaired(context),
                code = ServerAuthStore.sensorPairingCode(context)?.takeIf { code -> code.isNotBlank() },
                expiresAtMs = ServerAuthStore.sensorPairingExpiresAt(context),
                newlyRegistered = false
            )
        }

        // Registers under a fixed name and saves the result at once, so the next call takes the
        // stored-credentials branch.
        val registered = ApiClient.registerSensor("ДАТЧИК")
        ServerAuthStore.saveSensor(context, registered)
        return SensorPairingState(
            paired = false,
            code = registered.pairingCode,
            expiresAtMs = registered.pairingExpiresAtMs,
            newlyRegistered = true
        )
    }

    fun pairingState(context: Context, forceNewCode: Boolean): SensorPairingState {
        val state = ensureRegistered(context)
        if (state.paired) return state

        // Example: now=1,000,000 and expiresAtMs=1,050,000 gives 1,050,000 <= 1,060,000, so a new
        // code is requested.
        val now = System.currentTimeMillis()
        // Reuse the current code while it stays valid for at least another minute
        val needsRefresh = forceNewCode ||
            state.code.isNullOrBlank() || state.expiresAtMs <= now + 60_000L
        if (!needsRefresh) return state

        // ensureRegistered has stored credentials by this point, and a null value still raises
        // instead of refreshing without a token.
        val credentials = ServerAuthStore.sensor(context)
            ?: throw IllegalStateException("sensor registration missing")

        return try {
            val refreshed = ApiClient.refreshSensorPairingCode(credentials.deviceToken)
            ServerAuthStore.saveSensorPairingCode(context, refreshed)
            SensorPairingState(
                paired = false,
                code = refreshed.pairingCode,
                expiresAtMs = refreshed.pairingExpiresAtMs,
                newlyRegistered = state.newlyRegistered
            )
        } catch (error: ApiException) {
            // A 409 device_already_paired means the server already pairs this device, so it is
            // marked paired locally and returned without a code. Any other API error propagates.
            if (error.statusCode == 409 && error.detailCode == "device_already_paired") {
                ServerAuthStore.markSensorPaired(context)
                SensorPairingState(
                    paired = true,
                    code = null,
                    expiresAtMs = 0L,
                    newlyRegistered = state.newlyRegistered
                )
            } else {
                throw error
            }
        }
    }

    fun syncNow(context: Context, collectSnapshot: Boolean = true): SensorSyncResult {
        // For any role other than sensor, the result is empty and no network call is made.
        if (AppRoleStore.get(context) != AppRoleStore.ROLE_SENSOR) {
            return SensorSyncResult(
                newlyRegistered = false,
                pairingCode = null,
                pairingExpiresAtMs = 0L,
                configApplied = false
            )
        }

        return try {
            syncRegistered(context, collectSnapshot)
        } catch (error: ApiException) {
            // On a rejected token, the local registration is cleared so ensureRegistered registers
            // afresh, then the sync is retried once without a snapshot. Errors from the retry
            // propagate.
            if (error.statusCode == 401 && error.detailCode == "invalid_device_token") {
                ServerAuthStore.clearSensorRegistration(context)
                syncRegistered(context, collectStatus = false)
            } else {
                throw error
            }
        }
    }

    private fun syncRegistered(context: Context, collectStatus: Boolean): SensorSyncResult {
        val pairing = ensureRegistered(context)
        val credentials = ServerAuthStore.sensor(context)
            ?: throw IllegalStateException("sensor registration missing")

        PushRegistration.uploadIfPossible(context)
        if (collectStatus) {
            DeviceStatusCollector.saveBackgroundSnapshot(context)
        }

        val statusPrefs = context.getSharedPreferences(DeviceStatusCollector.PREFS_STATUS, Context.MODE_PRIVATE)
        // Battery uses the live reading, then the last background value if one was saved,
        // otherwise null.
        val batteryLevel = DeviceStatusCollector.readBatteryPercent(context)
            ?: statusPrefs.takeIf { it.contains(DeviceStatusCollector.KEY_LAST_BACKGROUND_BATTERY) }
                ?.getInt(DeviceStatusCollector.KEY_LAST_BACKGROUND_BATTERY, 0)
        val lastActivity = statusPrefs.getLong(DeviceStatusCollector.KEY_LAST_ACTIVITY, 0L)
        // If no background check was recorded, checkedAt falls back to now, and a lastActivity of
        // 0 is sent as null.
        val checkedAt = statusPrefs.getLong(DeviceStatusCollector.KEY_LAST_BACKGROUND_CHECK, System.currentTimeMillis())
        ApiClient.postSensorStatus(
            credentials.deviceToken,
            batteryLevel,
            lastActivity.takeIf { it > 0L },
            checkedAt
        )

        // Pairing fields in the result come from ensureRegistered, so the code is not refreshed
        // here.
        val config = ApiClient.getSensorConfig(credentials.deviceToken)
        val configApplied = applyRemoteConfigIfNewer(context, config)
        return SensorSyncResult(
            newlyRegistered = pairing.newlyRegistered,
            pairingCode = pairing.code,
            pairingExpiresAtMs = pairing.expiresAtMs,
            configApplied = configApplied
        )
    }

    private fun applyRemoteConfigIfNewer(context: Context, config: ApiDeviceConfig): Boolean {
        val currentVersion = ServerAuthStore.sensorConfigVersion(context)
        // Only a strictly newer version is applied; an equal or older one returns false with
        // nothing written.
        if (config.version <= currentVersion) return false

        val contacts = config.contacts.toMutableList()
        // Pads the list to four entries with numbered placeholder labels and empty phones, so
        // every slot is overwritten. For example, two contacts leave slots 3 and 4 as
        // placeholders.
        while (contacts.size < 4) {
            contacts.add(ApiContact("Контакт ${contacts.size + 1}", ""))
        }

        val prefs = context.getSharedPreferences(PREFS_SPEED_DIAL, Context.MODE_PRIVATE)
        // The count is clamped, so 0 becomes 1 and 6 becomes 4; contacts beyond the fourth are
        // dropped by take(4).
        val editor = prefs.edit().putInt(KEY_COUNT, config.buttonCount.coerceIn(1, 4))
        contacts.take(4).forEachIndexed { index, contact ->
            val slot = index + 1
            editor
                .putString("speed_dial_${slot}_label", contact.name)
                .putString("speed_dial_${slot}_phone", contact.phone)
        }
        // commit is synchronous, so a failed write throws before the version is saved and the next
        // sync retries the same config.
        if (!editor.commit()) {
            throw IllegalStateException("speed dial config save failed")
        }

        ServerAuthStore.saveSensorConfigVersion(context, config.version)
        return true
    }
}

/*
 * Reads the battery level and the newest sign of user activity from this device's usage stats, and
 * keeps them in the "device_status" shared preferences. detectLatestActivity scans seven days of
 * usage data in two passes, an aggregate unlock count and then the raw event log, and picks the
 * later of the unlock and app-activity times. recordUnlockActivity and saveBackgroundSnapshot both
 * write KEY_LAST_ACTIVITY and move it only forward, so the stored value never drops below one
 * saved earlier by these methods.
 */
package com.rennolia.senior

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.Process

/**
 * SENSOR-side device status collection: battery level and the most recent
 * unlock / app-activity timestamp, read from this device's usage stats.
 *
 * Unlock detection (elder's own device only):
 *   KEYGUARD_HIDDEN (EventStats) — API 28+, aggregate query.
 *   KEYGUARD_HIDDEN from the event log (API 28+) as a fallback.
 * App activity: ACTIVITY_RESUMED and USER_INTERACTION events.
 */
object DeviceStatusCollector {

    /**
     * Preference file and keys shared by recordUnlockActivity and saveBackgroundSnapshot; the
     * source key holds "unlock", "app" or "none".
     */
    const val PREFS_STATUS = "device_status"
    const val KEY_LAST_ACTIVITY                 = "last_activity_ms"
    const val KEY_LAST_ACTIVITY_SOURCE          = "last_activity_source"
    const val KEY_LAST_UNLOCK_ACTIVITY           = "last_unlock_activity_ms"
    const val KEY_LAST_APP_ACTIVITY              = "last_app_activity_ms"
    const val KEY_LAST_BACKGROUND_BATTERY        = "last_background_battery"
    const val KEY_LAST_BACKGROUND_CHECK          = "last_background_check_ms"

    /**
     * Only MODE_ALLOWED counts as granted; any other mode returns false, and detectLatestActivity
     * then reports a zero timestamp.
     */
    fun hasUsageAccess(context: Context): Boolean {
        val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        val mode = appOps.checkOpNoThrow(
            AppOpsManager.OPSTR_GET_USAGE_STATS,
            Process.myUid(),
            context.packageName
        )
        return mode == AppOpsManager.MODE_ALLOWED
    }

    fun readBatteryPercent(context: Context): Int? {
        // Registering a null receiver for the sticky battery broadcast returns the last battery
        // intent without keeping a registration; with no such intent the method returns null.
        val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            ?: return null
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        if (level < 0 || scale <= 0) return null
        // Scales the level to a percentage and truncates it, e.g. level 7 of scale 9 gives 700/9 =
        // 77.7, stored as 77.
        return ((level * 100f) / scale).toInt().coerceIn(0, 100)
    }

    /**
     * Returns only the timestamp of the detection, dropping its source; the result is 0 when usage
     * access is missing or nothing was found.
     */
    fun findLatestActivity(context: Context): Long {
        return detectLatestActivity(context).timestampMs
    }

    /**
     * Non-positive timestamps are ignored; otherwise the unlock time is always saved.
     */
    fun recordUnlockActivity(context: Context, timestampMs: Long = System.currentTimeMillis()) {
        if (timestampMs <= 0L) return
        val prefs = context.getSharedPreferences(PREFS_STATUS, Context.MODE_PRIVATE)
        val current = prefs.getLong(KEY_LAST_ACTIVITY, 0L)
        prefs.edit().apply {
            putLong(KEY_LAST_UNLOCK_ACTIVITY, timestampMs)
            // KEY_LAST_ACTIVITY only moves forward: with 1000 stored and an unlock at 900, the
            // unlock key becomes 900 while last activity and its source stay unchanged.
            if (timestampMs >= current) {
                putLong(KEY_LAST_ACTIVITY, timestampMs)
                putString(KEY_LAST_ACTIVITY_SOURCE, "unlock")
            }
            apply()
        }
    }

    private data class ActivityDetection(val timestampMs: Long, val source: String)

    /**
     * Seven days in milliseconds, the window searched by both passes.
     */
    private const val ACTIVITY_LOOKBACK_MS = 7L * 24 * 60 * 60 * 1000

    private fun detectLatestActivity(context: Context): ActivityDetection {
        if (!hasUsageAccess(context)) return ActivityDetection(0L, "none")
        val usageStatsManager =
            context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val now = System.currentTimeMillis()
        val beginTime = now - ACTIVITY_LOOKBACK_MS
        var latestUnlock = 0L
        var latestAppActivity = 0L

        // Aggregate pass on API 28+: takes the newest lastEventTime over all KEYGUARD_HIDDEN
        // stats.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                @Suppress("DEPRECATION")
                val stats = usageStatsManager.queryEventStats(
                    UsageStatsManager.INTERVAL_DAILY,
                    beginTime,
                    now
                )
                stats?.forEach { stat ->
                    if (stat.eventType == UsageEvents.Event.KEYGUARD_HIDDEN) {
                        if (stat.lastEventTime > latestUnlock) {
                            latestUnlock = stat.lastEventTime
                        }
                    }
                }
            } catch (_: Exception) { }
        }

        try {
            val events = usageStatsManager.queryEvents(beginTime, now)
            // One Event instance is reused, and getNextEvent fills it in place for each event.
            val event = UsageEvents.Event()
            while (events?.hasNextEvent() == true) {
                events.getNextEvent(event)
                when {
                    // Below API 28 this branch never matches, so the unlock time stays 0 and only
                    // app events count.
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                        event.eventType == UsageEvents.Event.KEYGUARD_HIDDEN -> {
                        if (event.timeStamp > latestUnlock) latestUnlock = event.timeStamp
                    }
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                        event.eventType == UsageEvents.Event.ACTIVITY_RESUMED -> {
                        if (event.timeStamp > latestAppActivity) latestAppActivity = event.timeStamp
                    }
                    event.eventType == UsageEvents.Event.ACTIVITY_RESUMED -> {
                        if (event.timeStamp > latestAppActivity) latestAppActivity = event.timeStamp
                    }
                    event.eventType == UsageEvents.Event.USER_INTERACTION -> {
                        if (event.timeStamp > latestAppActivity) latestAppActivity = event.timeStamp
                    }
                }
            }
        } catch (_: Exception) { }

        // Ties go to the unlock: unlock 5000 and app 5000 yield "unlock"; when both are 0 the
        // result is "none" with timestamp 0.
        return when {
            latestUnlock >= latestAppActivity && latestUnlock > 0L ->
                ActivityDetection(latestUnlock, "unlock")
            latestAppActivity > 0L ->
                ActivityDetection(latestAppActivity, "app")
            else -> ActivityDetection(0L, "none")
        }
    }

    /**
     * Records the check time and battery reading, then merges the detected activity into the
     * stored values.
     */
    fun saveBackgroundSnapshot(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_STATUS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val battery = readBatteryPercent(context)
        val detected = detectLatestActivity(context)
        val current = prefs.getLong(KEY_LAST_ACTIVITY, 0L)
        val mergedActivity = maxOf(current, detected.timestampMs)
        prefs.edit().apply {
            putLong(KEY_LAST_BACKGROUND_CHECK, now)
            // When the battery cannot be read, the previous battery value is kept.
            battery?.let { putInt(KEY_LAST_BACKGROUND_BATTERY, it) }
            // Only a detection newer than the stored time updates the source and per-source keys;
            // with 2000 stored and 1500 detected, only the check time and battery are written.
            if (detected.timestampMs > current) {
                putString(KEY_LAST_ACTIVITY_SOURCE, detected.source)
                if (detected.source == "unlock") {
                    putLong(KEY_LAST_UNLOCK_ACTIVITY, detected.timestampMs)
                }
                if (detected.source == "app") {
                    putLong(KEY_LAST_APP_ACTIVITY, detected.timestampMs)
                }
            }
            // A zero merged value means nothing was ever found, so the key is left absent.
            if (mergedActivity > 0L) {
                putLong(KEY_LAST_ACTIVITY, mergedActivity)
            }
            apply()
        }
    }
}

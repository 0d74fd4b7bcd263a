/*
 * Turns the timestamps of a device's last check and last activity into display text, colors and
 * list priority. connection and sortPriority share the same two minute thresholds: a check up to
 * 60 minutes old is online, up to 180 is delayed, and older is offline, which sortPriority ranks
 * as 2, 1 and 0. Each method measures age against the current clock in whole minutes, clamps
 * future timestamps to zero age, and treats null or non-positive values as never seen. formatAge
 * supplies the compact age text placed inside warning strings.
 */
package com.rennolia.senior

import android.content.Context
import android.graphics.Color

object ControllerStatusUi {
    /** A check at most this many minutes old counts as online. */
    private const val ONLINE_MAX_MINUTES = 60L
    /** A check older than this many minutes counts as offline. */
    private const val OFFLINE_AFTER_MINUTES = 180L

    /**
     * A missing or non-positive checkedAtMs gets the offline look plus a never-checked warning
     * instead of an age.
     */
    fun connection(context: Context, checkedAtMs: Long?): ControllerConnectionPresentation {
        if (checkedAtMs == null || checkedAtMs <= 0L) {
            return ControllerConnectionPresentation(
                label = context.getString(R.string.controller_offline),
                textColor = Color.parseColor("#B42318"),
                backgroundRes = R.drawable.controller_offline_background,
                warning = context.getString(R.string.controller_warning_never_checked)
            )
        }
        // Integer division floors, so 119 seconds counts as 1 minute. A timestamp in the future
        // counts as 0 minutes and therefore shows as online.
        val ageMinutes = (System.currentTimeMillis() - checkedAtMs).coerceAtLeast(0L) / 60_000L
        return when {
            // Bounds are inclusive: 60 minutes is still online, 61 is delayed, 180 is still
            // delayed and 181 is offline.
            ageMinutes <= ONLINE_MAX_MINUTES -> ControllerConnectionPresentation(
                label = context.getString(R.string.controller_online),
                textColor = Color.parseColor("#166534"),
                backgroundRes = R.drawable.controller_online_background,
                warning = null
            )
            // Up to 3 hours since the last check: connection is shown as delayed.
            ageMinutes <= OFFLINE_AFTER_MINUTES -> ControllerConnectionPresentation(
                label = context.getString(R.string.controller_connection_delayed),
                textColor = Color.parseColor("#92400E"),
                backgroundRes = R.drawable.controller_warning_background,
                warning = context.getString(R.string.controller_warning_delayed, formatAge(ageMinutes))
            )
            else -> ControllerConnectionPresentation(
                label = context.getString(R.string.controller_offline),
                textColor = Color.parseColor("#B42318"),
                backgroundRes = R.drawable.controller_offline_background,
                warning = context.getString(R.string.controller_warning_offline, formatAge(ageMinutes))
            )
        }
    }

    /**
     * Picks the coarsest unit that fits. Under 2 minutes reads as now, then minutes, hours and
     * days; from 7 days on it shows a medium date with short time in the default locale. For
     * example, 125 minutes gives hours with 2, and 3000 minutes gives days with 2.
     */
    fun formatLastActivity(context: Context, timestamp: Long?): String {
        if (timestamp == null || timestamp <= 0L) {
            return context.getString(R.string.controller_no_activity_data)
        }
        val ageMinutes = (System.currentTimeMillis() - timestamp).coerceAtLeast(0L) / 60_000L
        return when {
            ageMinutes < 2L -> context.getString(R.string.controller_activity_now)
            ageMinutes < 60L -> context.getString(R.string.controller_activity_minutes, ageMinutes)
            ageMinutes < 24 * 60L -> context.getString(R.string.controller_activity_hours, ageMinutes / 60L)
            ageMinutes < 7 * 24 * 60L -> context.getString(R.string.controller_activity_days, ageMinutes / (24 * 60L))
            else -> context.getString(
                R.string.controller_activity_date,
                java.text.DateFormat.getDateTimeInstance(
                    java.text.DateFormat.MEDIUM,
                    java.text.DateFormat.SHORT
                ).format(java.util.Date(timestamp))
            )
        }
    }

    /** Lower = warn first on the device list. */
    fun sortPriority(timestamp: Long?): Int {
        // A missing timestamp ranks with offline, so never-checked devices sort first for warning.
        if (timestamp == null || timestamp <= 0L) return 0
        val age = (System.currentTimeMillis() - timestamp).coerceAtLeast(0L) / 60_000L
        return when {
            // Strict greater-than here mirrors the inclusive bounds in connection, so the same age
            // always lands in the same state, for example 180 minutes ranks 1 and shows as
            // delayed.
            age > OFFLINE_AFTER_MINUTES -> 0
            age > ONLINE_MAX_MINUTES -> 1
            else -> 2
        }
    }

    /**
     * Follows the same ladder as formatLastActivity but has no days step: from 24 hours on it
     * shows the full date.
     */
    fun formatChecked(context: Context, timestamp: Long?): String {
        if (timestamp == null || timestamp <= 0L) {
            return context.getString(R.string.controller_never_checked)
        }
        val ageMinutes = (System.currentTimeMillis() - timestamp).coerceAtLeast(0L) / 60_000L
        return when {
            ageMinutes < 2L -> context.getString(R.string.controller_checked_now)
            ageMinutes < 60L -> context.getString(R.string.controller_checked_minutes, ageMinutes)
            ageMinutes < 24 * 60L -> context.getString(R.string.controller_checked_hours, ageMinutes / 60L)
            else -> context.getString(
                R.string.controller_checked_date,
                java.text.DateFormat.getDateTimeInstance(
                    java.text.DateFormat.MEDIUM,
                    java.text.DateFormat.SHORT
                ).format(java.util.Date(timestamp))
            )
        }
    }

    /**
     * Older ages show days plus leftover hours. For example, 1500 minutes gives 1 day and 1 hour,
     * while exactly 1440 minutes leaves out the hour part.
     */
    private fun formatAge(minutes: Long): String = when {
        minutes < 60L -> "$minutes мин"
        minutes < 24 * 60L -> "${minutes / 60L} ч"
        else -> {
            val days = minutes / (24 * 60L)
            val hours = (minutes % (24 * 60L)) / 60L
            if (hours > 0L) "$days д $hours ч" else "$days д"
        }
    }
}

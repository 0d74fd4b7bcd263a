/*
 * Stores the chosen app role in private shared preferences. Each time the role is set, it starts
 * or stops the unlock monitor service to match that role.
 */
package com.rennolia.senior

import android.content.Context

object AppRoleStore {
    private const val PREFS = "app_role"
    private const val KEY_ROLE = "selected_role"

    const val ROLE_SENSOR = "sensor"
    const val ROLE_CONTROLLER = "controller"

    /**
     * Returns null until set has been called at least once.
     */
    fun get(context: Context): String? {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_ROLE, null)
    }

    fun set(context: Context, role: String) {
        // Any value other than the two role constants throws IllegalArgumentException before
        // anything is stored.
        require(role == ROLE_SENSOR || role == ROLE_CONTROLLER)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_ROLE, role)
            .apply()
        if (role == ROLE_SENSOR) {
            UnlockMonitorService.ensureStarted(context.applicationContext)
        } else {
            UnlockMonitorService.stop(context.applicationContext)
        }
    }
}

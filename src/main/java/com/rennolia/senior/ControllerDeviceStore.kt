/*
 * Stores one device's quick-button setup in private shared preferences and rebuilds it as a
 * ControllerDeviceConfig. On first use, load seeds defaults, then reads four contact slots, the
 * name, the clamped button count and the version. Each save method writes its field and raises the
 * stored config version in the same edit, so every change yields a higher version.
 */
package com.rennolia.senior

import android.content.Context

/**
 * Locally stored configuration of the demo device, kept in shared preferences.
 */
object ControllerDeviceStore {
    private const val PREFS = "controller_device_demo"
    private const val DEVICE_ID = "demo_mama"
    private const val KEY_COUNT = "quick_count"
    private const val KEY_NAME = "device_name"
    private const val KEY_VERSION = "config_version"

    /**
     * Always returns four contacts for slots 1 to 4, even when quickButtonCount is lower. The
     * count is returned separately and does not trim the list.
     */
    fun load(context: Context): ControllerDeviceConfig {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Writes defaults only when no version key exists yet. If a save came first and this step
        // was skipped, the per-key fallbacks below supply the same label, count and version
        // values.
        ensureDefaults(context)
        val contacts = (1..4).map { slot ->
            RemoteQuickContact(
                slot = slot,
                label = prefs.getString("label_$slot", defaultLabel(slot)).orEmpty(),
                phone = prefs.getString("phone_$slot", "").orEmpty()
            )
        }
        // A stored name that is blank, such as spaces only, falls back to the default instead of
        // showing empty.
        val name = prefs.getString(KEY_NAME, "Мама").orEmpty().ifBlank { "Мама" }
        // The count is clamped again on read, so an out-of-range stored value becomes 1 or 4.
        return ControllerDeviceConfig(
            deviceId = DEVICE_ID,
            displayName = name,
            quickButtonCount = prefs.getInt(KEY_COUNT, 3).coerceIn(1, 4),
            contacts = contacts,
            configVersion = prefs.getLong(KEY_VERSION, 1L)
        )
    }

    /**
     * Clamps count to 1..4 (0 becomes 1, 7 becomes 4). It raises the version by one, for example 5
     * to 6, in the same edit, so both change together.
     */
    fun saveButtonCount(context: Context, count: Int) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit()
            .putInt(KEY_COUNT, count.coerceIn(1, 4))
            .putLong(KEY_VERSION, prefs.getLong(KEY_VERSION, 1L) + 1L)
            .apply()
    }

    /**
     * A slot outside 1..4 throws IllegalArgumentException before anything is written. Label and
     * phone are trimmed, and the version is bumped as in saveButtonCount.
     */
    fun saveContact(context: Context, slot: Int, label: String, phone: String) {
        require(slot in 1..4)
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit()
            .putString("label_$slot", label.trim())
            .putString("phone_$slot", phone.trim())
            .putLong(KEY_VERSION, prefs.getLong(KEY_VERSION, 1L) + 1L)
            .apply()
    }

    /**
     * The version key serves as the first-run marker: once this seeding or any save has written
     * it, defaults are never written again.
     */
    private fun ensureDefaults(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (prefs.contains(KEY_VERSION)) return
        prefs.edit()
            .putString(KEY_NAME, "Мама")
            .putInt(KEY_COUNT, 3)
            .putString("label_1", "Иван").putString("phone_1", "")
            .putString("label_2", "Дочь").putString("phone_2", "")
            .putString("label_3", "Врач").putString("phone_3", "")
            .putString("label_4", "Контакт 4").putString("phone_4", "")
            .putLong(KEY_VERSION, 1L)
            .apply()
    }

    /**
     * Must match the labels seeded in ensureDefaults. Any slot other than 1 to 3 gets the fourth
     * label.
     */
    private fun defaultLabel(slot: Int) = when (slot) {
        1 -> "Иван"
        2 -> "Дочь"
        3 -> "Врач"
        else -> "Контакт 4"
    }
}

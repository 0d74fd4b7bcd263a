/*
 * Shows the senior device's settings screen. On it the user picks how many speed-dial contacts
 * (one to four) are shown, edits each contact's name and phone, chooses a UI scale step, and views
 * the sensor pairing status and technical device status. Speed-dial values live in the
 * "speed_dial" SharedPreferences under the companion-object keys. Every change is written there
 * first and the views are then redrawn from storage, so no screen state is kept in fields. Pairing
 * status comes from ServerAuthStore. A background thread asks SensorServerSync to update it, then
 * hops back to the UI thread to redraw, guarded by pairingBusy.
 */
package com.rennolia.senior

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat

import java.text.DateFormat
import java.util.Date

import kotlin.math.max

class SettingsActivity : AppCompatActivity() {

    /**
     * Lazy, so the preferences are opened on first use, after the activity has a context, rather
     * than during construction.
     */
    private val speedDialPrefs by lazy {
        getSharedPreferences(PREFS_SPEED_DIAL, Context.MODE_PRIVATE)
    }
    private val statusPrefs by lazy {
        // Read here only for the last-activity and last-background-check timestamps.
        getSharedPreferences(DeviceStatusCollector.PREFS_STATUS, Context.MODE_PRIVATE)
    }
    /**
     * Each list's index i stands for contact slot i + 1 and pairs with LABEL_KEYS[i] and
     * PHONE_KEYS[i]. They are assigned in onCreate before any bind or refresh call reads them.
     */
    private lateinit var countButtons: List<Button>
    private lateinit var contactRows: List<View>
    private lateinit var contactSummaries: List<TextView>
    private lateinit var editButtons: List<Button>
    private lateinit var scaleButtons: List<Button>
    private lateinit var pairingState: TextView
    private lateinit var pairingButton: Button
    /**
     * True while a server pairing fetch is running, so a second tap cannot start an overlapping
     * request. It is set and cleared only on the main thread.
     */
    private var pairingBusy = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        applyDarkStatusBar()
        EdgeToEdgeHelper.apply(findViewById(R.id.settingsRoot), true, true)
        // Takes the inflated root, so it must run after setContentView.
        UiScale.apply(this, findViewById(R.id.settingsRoot))

        findViewById<ImageButton>(R.id.buttonBack).setOnClickListener { finish() }
        findViewById<Button>(R.id.buttonChangeRole).apply {
            backgroundTintList = null
            setBackgroundResource(R.drawable.outline_action_button_background)
            setTextColor(Color.parseColor("#0F4C81"))
            setOnClickListener {
                startActivity(Intent(this@SettingsActivity, RoleGateActivity::class.java)
                    .putExtra(RoleGateActivity.EXTRA_FORCE_SELECT, true))
            }
        }

        // The order of these entries fixes which slot each button stands for.
        countButtons = listOf(
            findViewById(R.id.buttonCount1),
            findViewById(R.id.buttonCount2),
            findViewById(R.id.buttonCount3),
            findViewById(R.id.buttonCount4),
        )
        contactRows = listOf(
            findViewById(R.id.contactRow1),
            findViewById(R.id.contactRow2),
            findViewById(R.id.contactRow3),
            findViewById(R.id.contactRow4),
        )
        contactSummaries = listOf(
            findViewById(R.id.contactSummary1),
            findViewById(R.id.contactSummary2),
            findViewById(R.id.contactSummary3),
            findViewById(R.id.contactSummary4),
        )
        editButtons = listOf(
            findViewById(R.id.buttonEdit1),
            findViewById(R.id.buttonEdit2),
            findViewById(R.id.buttonEdit3),
            findViewById(R.id.buttonEdit4),
        )
        scaleButtons = listOf(
            findViewById(R.id.buttonScale100),
            findViewById(R.id.buttonScale120),
            findViewById(R.id.buttonScale140),
        )
        pairingState = findViewById(R.id.sensorPairingState)
        pairingButton = findViewById(R.id.buttonSensorPairingCode)

        // Binding and styling must come after all the lists above are assigned.
        styleActionButtons()
        bindCountButtons()
        bindEditButtons()
        bindScaleButtons()
        pairingButton.apply {
            backgroundTintList = null
            setBackgroundResource(R.drawable.outline_action_button_background)
            setTextColor(Color.parseColor("#0F4C81"))
        }
        // Draws everything from stored values first, so the screen is filled right away, then asks
        // the server in the background.
        refreshAll()
        showAppInfo()
        refreshPairingLocal()
        refreshPairingFromServer(forceNewCode = false)
    }

    /**
     * Redraws from storage only. The server is queried again only from onCreate or a pairing
     * button.
     */
    override fun onResume() {
        super.onResume()
        refreshAll()
        refreshPairingLocal()
    }

    private fun styleActionButtons() {
        editButtons.forEach { button ->
            button.backgroundTintList = null
            button.setBackgroundResource(R.drawable.outline_action_button_background)
            button.setTextColor(Color.parseColor("#0F4C81"))
        }
    }

    private fun bindCountButtons() {
        countButtons.forEachIndexed { index, button ->
            button.setOnClickListener {
                // Stores the count as index + 1, so the first button saves 1 and the fourth saves
                // 4.
                speedDialPrefs.edit().putInt(KEY_COUNT, index + 1).apply()
                refreshAll()
            }
        }
    }

    private fun bindEditButtons() {
        editButtons.forEachIndexed { index, button ->
            button.setOnClickListener { showEditContactDialog(index) }
        }
    }

    private fun bindScaleButtons() {
        // Scale button i stores values[i]. This list must match the one in refreshScaleSelection,
        // or the wrong button shows as selected.
        val values = listOf(0, 20, 40)
        scaleButtons.forEachIndexed { index, button ->
            button.setOnClickListener {
                UiScale.setPercent(this, values[index])
                // Recreating reruns onCreate, so UiScale.apply lays out the screen again with the
                // new percent.
                recreate()
            }
        }
    }

    private fun refreshAll() {
        refreshCountSelection()
        refreshContactRows()
        refreshScaleSelection()
        refreshTechnicalInfo()
    }

    private fun refreshCountSelection() {
        // Defaults to 3 when unset, and clamps odd stored values: 0 becomes 1, 7 becomes 4.
        val count = speedDialPrefs.getInt(KEY_COUNT, 3).coerceIn(1, 4)
        countButtons.forEachIndexed { index, button ->
            styleChoiceButton(button, selected = index + 1 == count)
        }
    }

    private fun refreshContactRows() {
        val count = speedDialPrefs.getInt(KEY_COUNT, 3).coerceIn(1, 4)
        // With count 2, rows 0 and 1 stay visible and rows 2 and 3 are gone. Hidden rows keep
        // their stored contacts.
        contactRows.forEachIndexed { index, row ->
            row.visibility = if (index < count) View.VISIBLE else View.GONE
        }
        // All four summaries are filled, even for hidden rows, so a row shows current data as soon
        // as the count grows.
        contactSummaries.forEachIndexed { index, summary ->
            val defaultLabel = when (index) {
                0 -> getString(R.string.default_dial_1)
                1 -> getString(R.string.default_dial_2)
                2 -> getString(R.string.default_dial_3)
                else -> getString(R.string.default_dial_4)
            }
            // A missing or blank stored label falls back to the default, so "   " shows the slot's
            // default name.
            val label = speedDialPrefs.getString(LABEL_KEYS[index], defaultLabel)
                .orEmpty()
                .ifBlank { defaultLabel }
            val phone = speedDialPrefs.getString(PHONE_KEYS[index], "").orEmpty().trim()
            // A blank phone picks the no-phone template. Both templates get the one-based slot
            // number.
            summary.text = if (phone.isBlank()) {
                getString(R.string.contact_summary_no_phone, index + 1, label)
            } else {
                getString(R.string.contact_summary_with_phone, index + 1, label, phone)
            }
        }
    }

    private fun refreshScaleSelection() {
        val current = UiScale.getPercent(this)
        // If the stored percent is not in this list, no scale button is styled as selected.
        val values = listOf(0, 20, 40)
        scaleButtons.forEachIndexed { index, button ->
            styleChoiceButton(button, selected = values[index] == current)
        }
    }

    private fun styleChoiceButton(button: Button, selected: Boolean) {
        // Clearing the tint lets the drawable show with its own colours.
        button.backgroundTintList = null
        if (selected) {
            button.setBackgroundResource(R.drawable.choice_button_selected)
            button.setTextColor(Color.WHITE)
        } else {
            button.setBackgroundResource(R.drawable.choice_button_unselected)
            button.setTextColor(Color.parseColor("#0F4C81"))
        }
    }

    /**
     * Index is 0 to 3 and selects the slot's keys and default name.
     */
    private fun showEditContactDialog(index: Int) {
        val defaultLabel = when (index) {
            0 -> getString(R.string.default_dial_1)
            1 -> getString(R.string.default_dial_2)
            2 -> getString(R.string.default_dial_3)
            else -> getString(R.string.default_dial_4)
        }
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(8), dp(24), 0)
        }
        val nameInput = EditText(this).apply {
            hint = getString(R.string.contact_name_hint)
            setSingleLine(true)
            // Unlike the summary, a stored blank label shows as blank here rather than falling
            // back to the default.
            setText(speedDialPrefs.getString(LABEL_KEYS[index], defaultLabel).orEmpty())
            setTextSize(18f)
        }
        val phoneInput = EditText(this).apply {
            hint = getString(R.string.phone_number_hint)
            inputType = InputType.TYPE_CLASS_PHONE
            setSingleLine(true)
            setText(speedDialPrefs.getString(PHONE_KEYS[index], "").orEmpty())
            setTextSize(18f)
        }
        layout.addView(nameInput)
        layout.addView(phoneInput)

        val dialog = AlertDialog.Builder(this)
            .setTitle(getString(R.string.edit_button_numbered, index + 1))
            .setView(layout)
            .setPositiveButton(R.string.save, null)
            .setNegativeButton(R.string.cancel, null)
            .create()
        // Replace the default click handler so the dialog stays open on validation errors
        dialog.setOnShowListener {
            // The positive button exists only once the dialog is shown, which is why it is looked
            // up inside the show listener.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val name = nameInput.text.toString().trim()
                val phone = phoneInput.text.toString().trim()
                // An empty name keeps the dialog open with an error. An empty phone is allowed and
                // saved as "", which later shows the no-phone summary.
                if (name.isEmpty()) {
                    nameInput.error = getString(R.string.contact_name_required)
                    return@setOnClickListener
                }
                // apply() writes to disk asynchronously but updates the in-memory values at once,
                // so the refresh just below already sees them.
                speedDialPrefs.edit()
                    .putString(LABEL_KEYS[index], name)
                    .putString(PHONE_KEYS[index], phone)
                    .apply()
                refreshContactRows()
                Toast.makeText(this, R.string.speed_dial_saved, Toast.LENGTH_SHORT).show()
                dialog.dismiss()
            }
        }
        dialog.show()
    }

    private fun refreshPairingLocal() {
        // Once paired, the pairing button is hidden and its listener dropped, leaving only the
        // connected text.
        if (ServerAuthStore.isSensorPaired(this)) {
            pairingState.text = getString(R.string.sensor_pairing_connected)
            pairingButton.visibility = View.GONE
            pairingButton.setOnClickListener(null)
            return
        }

        pairingButton.visibility = View.VISIBLE
        val code = ServerAuthStore.sensorPairingCode(this)
        val expiresAt = ServerAuthStore.sensorPairingExpiresAt(this)
        val now = System.currentTimeMillis()
        // A code counts only if it is non-blank and its expiry time in epoch milliseconds is still
        // ahead of now.
        val codeValid = code.isNotBlank() && expiresAt > now

        pairingState.text = when {
            codeValid -> {
                // Remaining time rounded up to whole minutes, at least one
                val minutes = max(1L, ((expiresAt - now) + 59_999L) / 60_000L)
                getString(R.string.sensor_pairing_code_value, code, minutes)
            }
            // With no valid code, the text depends on whether a sensor record is stored: expired
            // if there is one, not registered if not.
            ServerAuthStore.sensor(this) != null -> getString(R.string.sensor_pairing_code_expired)
            else -> getString(R.string.sensor_pairing_not_registered)
        }

        // A valid code lets the button show its QR. Otherwise the button asks the server for a new
        // code.
        if (codeValid) {
            pairingButton.text = getString(R.string.sensor_pairing_show_qr)
            pairingButton.setOnClickListener { showPairingQr(code) }
        } else {
            pairingButton.text = getString(R.string.sensor_pairing_refresh_code)
            pairingButton.setOnClickListener { refreshPairingFromServer(forceNewCode = true) }
        }
    }

    private fun showPairingQr(code: String) {
        // The QR bitmap side is 240 dp converted to pixels for this screen.
        val size = dp(240)
        val image = ImageView(this).apply {
            setImageBitmap(PairingQr.bitmap(code, size))
            contentDescription = getString(R.string.sensor_pairing_qr_description)
            adjustViewBounds = true
            setPadding(dp(16), dp(8), dp(16), dp(8))
        }
        // Besides closing, the dialog's neutral button forces a new code from the server.
        AlertDialog.Builder(this)
            .setTitle(R.string.sensor_pairing_qr_title)
            .setMessage(getString(R.string.sensor_pairing_qr_message, code))
            .setView(image)
            .setPositiveButton(R.string.ok, null)
            .setNeutralButton(R.string.sensor_pairing_refresh_code) { _, _ ->
                refreshPairingFromServer(forceNewCode = true)
            }
            .show()
    }

    private fun refreshPairingFromServer(forceNewCode: Boolean) {
        // Returns at once if a fetch is already running or the sensor is already paired.
        if (pairingBusy || ServerAuthStore.isSensorPaired(this)) return
        pairingBusy = true
        pairingButton.isEnabled = false
        // The network call runs off the main thread, and all view changes go through
        // runOnUiThread. The call's return value is not used; the display is rebuilt from
        // ServerAuthStore.
        Thread {
            try {
                SensorServerSync.pairingState(this, forceNewCode)
                runOnUiThread {
                    pairingBusy = false
                    pairingButton.isEnabled = true
                    refreshPairingLocal()
                }
            } catch (error: Exception) {
                // On failure it does the same reset and redraw from stored values, then shows a
                // long error toast.
                runOnUiThread {
                    pairingBusy = false
                    pairingButton.isEnabled = true
                    refreshPairingLocal()
                    Toast.makeText(this, R.string.sensor_pairing_server_error, Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    /**
     * A timestamp of 0 means nothing was recorded and shows as unavailable.
     */
    private fun refreshTechnicalInfo() {
        val usageEnabled = DeviceStatusCollector.hasUsageAccess(this)
        val battery = DeviceStatusCollector.readBatteryPercent(this)
        val lastActivity = statusPrefs.getLong(DeviceStatusCollector.KEY_LAST_ACTIVITY, 0L)
        val lastBackground = statusPrefs.getLong(DeviceStatusCollector.KEY_LAST_BACKGROUND_CHECK, 0L)

        // Views are looked up on every refresh, since none of these are held in fields.
        findViewById<TextView>(R.id.techUsageValue).text = if (usageEnabled) {
            getString(R.string.tech_enabled)
        } else {
            getString(R.string.tech_disabled)
        }
        findViewById<TextView>(R.id.techInternetValue).text = if (hasValidatedInternet()) {
            getString(R.string.tech_internet_online)
        } else {
            getString(R.string.tech_internet_offline)
        }
        // A null battery reading shows as unavailable.
        findViewById<TextView>(R.id.techBatteryValue).text = if (battery != null) {
            getString(R.string.battery_percent, battery)
        } else {
            getString(R.string.status_unavailable)
        }
        findViewById<TextView>(R.id.techActivityValue).text = if (lastActivity > 0L) {
            formatDateTime(lastActivity)
        } else {
            getString(R.string.status_unavailable)
        }
        findViewById<TextView>(R.id.techBackgroundValue).text = if (lastBackground > 0L) {
            formatDateTime(lastBackground)
        } else {
            getString(R.string.status_unavailable)
        }
    }

    /**
     * Requires both INTERNET and VALIDATED. A network that exists but has no validated
     * connectivity, such as behind a captive portal, reads as offline.
     */
    private fun hasValidatedInternet(): Boolean {
        val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = manager.activeNetwork ?: return false
        val capabilities = manager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    private fun showAppInfo() {
        // A null versionName, or any lookup failure, shows a dash instead.
        val version = try {
            packageManager.getPackageInfo(packageName, 0).versionName ?: "—"
        } catch (_: Exception) {
            "—"
        }
        findViewById<TextView>(R.id.appInfoText).text = getString(R.string.app_info_template, version)
    }

    /**
     * Uses the default locale with a medium date and a short time.
     */
    private fun formatDateTime(value: Long): String =
        DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(value))

    /**
     * Truncates toward zero. At density 2.625, 24 dp becomes 63 px and 8 dp becomes 21 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private fun applyDarkStatusBar() {
        // A dark bar with light-appearance icons turned off, so the status icons draw light on the
        // dark background.
        window.statusBarColor = Color.parseColor("#0F172A")
        WindowCompat.getInsetsController(window, window.decorView)?.isAppearanceLightStatusBars = false
    }

    companion object {
        /**
         * The label and phone key arrays must each hold four entries, matching the four view
         * lists, since the same index reaches all of them.
         */
        private const val PREFS_SPEED_DIAL = "speed_dial"
        private const val KEY_COUNT = "speed_dial_count"
        private val LABEL_KEYS = arrayOf(
            "speed_dial_1_label",
            "speed_dial_2_label",
            "speed_dial_3_label",
            "speed_dial_4_label",
        )
        private val PHONE_KEYS = arrayOf(
            "speed_dial_1_phone",
            "speed_dial_2_phone",
            "speed_dial_3_phone",
            "speed_dial_4_phone",
        )
    }
}

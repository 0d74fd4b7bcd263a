/*
 * Controller role's home screen. On each resume it loads the paired devices on a background
 * thread, registering the controller with the server first if no credentials are stored. It then
 * rebuilds one card per device, most urgent first; with no devices it shows an empty-state text
 * and a demo card instead. Adding a sensor checks the last loaded count against the limit, opens a
 * dialog whose connect button validates the code and name, and claims the code on another thread
 * before reloading. The fields `loading`, `deviceCount` and `deviceLimit` are read and written on
 * the UI thread only, inside `runOnUiThread` blocks or UI callbacks.
 */
package com.rennolia.senior

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

/**
 * The controller's home: registers this phone with the server once, lists the paired sensors with
 * the ones needing attention first, and pairs new ones by their code.
 */
class ControllerActivity : AppCompatActivity() {
    /**
     * Status line; it shows the loading text, the connected-count text or an error message.
     */
    private lateinit var state: TextView
    private lateinit var deviceList: LinearLayout
    /**
     * Guards against overlapping loads. It is set before the thread starts and cleared on both the
     * success and the failure path, so a resume during a load starts nothing.
     */
    private var loading = false
    /**
     * Both come from the last successful load and both start at 0, so before any load the
     * add-sensor limit check lets the dialog open.
     */
    private var deviceCount = 0
    private var deviceLimit = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_controller)
        EdgeToEdgeHelper.apply(findViewById(R.id.controllerRoot), true, true)
        UiScale.apply(this, findViewById(R.id.controllerRoot))

        state = findViewById(R.id.controllerState)
        deviceList = findViewById(R.id.controllerDeviceList)
        findViewById<Button>(R.id.buttonAddSensor).setOnClickListener { showAddSensorDialog() }
        findViewById<View>(R.id.buttonControllerSettings).setOnClickListener {
            startActivity(
                Intent(this, RoleGateActivity::class.java)
                    .putExtra(RoleGateActivity.EXTRA_FORCE_SELECT, true)
            )
        }
    }

    /**
     * Reloading here rather than in onCreate refreshes the list whenever the user returns, for
     * example from ControllerDeviceActivity or after pairing.
     */
    override fun onResume() {
        super.onResume()
        loadDevices()
    }

    private fun loadDevices() {
        if (loading) return
        loading = true
        state.text = getString(R.string.controller_loading_server)
        // The ApiClient calls return their results directly, so they run off the main thread.
        // Views and fields are touched only back inside runOnUiThread.
        Thread {
            try {
                val controller = ensureController()
                // The first component of the result is unused. The second is the device limit and
                // the third is the device list.
                val (_, limit, devices) = ApiClient.getControllerDevices(controller.controllerToken)
                runOnUiThread {
                    loading = false
                    showDevices(limit, devices)
                }
            } catch (error: Exception) {
                runOnUiThread {
                    loading = false
                    state.text = getString(errorMessage(error))
                }
            }
        }.start()
    }

    /** The controller registers once; later starts reuse the stored credentials. */
    private fun ensureController(): ControllerCredentials {
        // Stored credentials are reused with no network call.
        ServerAuthStore.controller(this)?.let { return it }
        ServerAuthStore.saveController(this, ApiClient.registerController())
        // Reads back what was just saved, so the caller gets the same ControllerCredentials as on
        // later starts. If the read fails, the throw lands in the caller's catch and shows the
        // server-error text.
        return ServerAuthStore.controller(this) ?: throw IllegalStateException("controller not saved")
    }

    private fun showDevices(limit: Int, devices: List<ApiDeviceSummary>) {
        // Kept for showAddSensorDialog's limit check.
        deviceCount = devices.size
        deviceLimit = limit
        state.text = getString(R.string.controller_connected_count, devices.size, limit)
        // The list is rebuilt from scratch on every load, so nothing is duplicated across reloads.
        deviceList.removeAllViews()
        // With no devices, the forEach below adds nothing, so only the empty text and the demo
        // card are shown.
        if (devices.isEmpty()) {
            deviceList.addView(text(getString(R.string.controller_no_devices), 18f, Color.parseColor("#344054")))
            addDemoCard()
        }
        // Offline sensors first, then delayed, then online.
        devices.sortedBy { ControllerStatusUi.sortPriority(it.status.updatedAtMs) }.forEach { device ->
            val connection = ControllerStatusUi.connection(this, device.status.updatedAtMs)
            val card = card(R.drawable.controller_card_background)
            card.addView(text(device.displayName, 22f, Color.parseColor("#101828")))
            card.addView(text(connection.label, 18f, connection.textColor).apply {
                setBackgroundResource(connection.backgroundRes)
                setPadding(dp(10), dp(4), dp(10), dp(4))
            })
            card.addView(text(ControllerStatusUi.formatChecked(this, device.status.checkedAtMs), 16f, Color.parseColor("#475467")))
            // A null battery value shows the unknown text instead of a percentage.
            val battery = device.status.batteryPercent
            card.addView(
                text(
                    if (battery != null) getString(R.string.controller_battery_value, battery)
                    else getString(R.string.controller_battery_unknown),
                    16f,
                    Color.parseColor("#475467"),
                )
            )
            card.setOnClickListener {
                startActivity(
                    Intent(this, ControllerDeviceActivity::class.java)
                        .putExtra(ControllerDeviceActivity.EXTRA_DEVICE_ID, device.deviceId)
                )
            }
            deviceList.addView(card)
        }
        // Cards are built after onCreate's scaling pass, so they are scaled here; without this
        // they would keep the base text sizes.
        UiScale.apply(this, deviceList)
    }

    /** With no sensors yet, the locally stored demo device shows what a card will look like. */
    private fun addDemoCard() {
        // The demo data comes from local storage, not from the server.
        val demo = ControllerDeviceStore.load(this)
        val card = card(R.drawable.controller_demo_background)
        card.addView(text(demo.displayName, 22f, Color.parseColor("#101828")))
        card.addView(
            text(demo.contacts.take(demo.quickButtonCount).joinToString { it.label }, 16f, Color.parseColor("#475467"))
        )
        card.addView(text(getString(R.string.controller_demo_notice), 16f, Color.parseColor("#92400E")))
        deviceList.addView(card)
    }

    private fun showAddSensorDialog() {
        // A limit of 0, as before any load, skips this check; the server still answers
        // device_limit_reached. For example, 2 devices with a limit of 2 show the toast and no
        // dialog.
        if (deviceLimit > 0 && deviceCount >= deviceLimit) {
            Toast.makeText(this, R.string.controller_pairing_limit, Toast.LENGTH_LONG).show()
            return
        }
        val codeInput = EditText(this).apply {
            hint = getString(R.string.controller_pairing_code_hint)
            inputType = InputType.TYPE_CLASS_TEXT
            setSingleLine(true)
        }
        val nameInput = EditText(this).apply {
            hint = getString(R.string.controller_relative_name_hint)
            inputType = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_CLASS_TEXT
            setSingleLine(true)
        }
        val form = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(8), dp(24), 0)
            addView(codeInput)
            addView(nameInput)
        }
        // The positive button gets a null listener here. Its real handler is attached once the
        // dialog is shown, because getButton returns the button only after show.
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.controller_pairing_title)
            .setMessage(R.string.controller_pairing_message)
            .setView(form)
            .setPositiveButton(R.string.connect, null)
            .setNegativeButton(R.string.cancel, null)
            .create()
        // Replaces the default handler so that invalid input keeps the dialog open.
        dialog.setOnShowListener {
            val connect = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            connect.setOnClickListener {
                // PairingQr.parse returns null for text it rejects. The tests show "12ab56"
                // rejected and "rr1:" followed by a code accepted.
                val code = PairingQr.parse(codeInput.text.toString())
                if (code == null) {
                    codeInput.error = getString(R.string.controller_pairing_code_invalid)
                    return@setOnClickListener
                }
                val name = nameInput.text.toString().trim()
                if (name.isEmpty()) {
                    nameInput.error = getString(R.string.controller_relative_name_required)
                    return@setOnClickListener
                }
                // Disabling the button prevents double submits. The failure path re-enables it; on
                // success the dialog is dismissed.
                connect.isEnabled = false
                claim(code, name, dialog)
            }
        }
        dialog.show()
    }

    private fun claim(code: String, name: String, dialog: AlertDialog) {
        Thread {
            try {
                val controller = ensureController()
                // savedName is the name as the server returns it, and it is used in the success
                // toast.
                val (_, savedName) = ApiClient.claimPairingCode(controller.controllerToken, code, name)
                runOnUiThread {
                    dialog.dismiss()
                    Toast.makeText(this, getString(R.string.controller_pairing_success, savedName), Toast.LENGTH_LONG).show()
                    // Refreshes the list and deviceCount. If a load is already running, this call
                    // returns at once.
                    loadDevices()
                }
            } catch (error: Exception) {
                runOnUiThread {
                    // The dialog stays open with the button re-enabled, so the user can correct
                    // the input and retry.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
                    // Known server detail codes get their own texts. Anything else, including
                    // exceptions that are not ApiException, falls back to errorMessage.
                    val message = when ((error as? ApiException)?.detailCode) {
                        "pairing_code_not_found" -> R.string.controller_pairing_not_found
                        "pairing_code_expired" -> R.string.controller_pairing_expired
                        "pairing_code_already_used" -> R.string.controller_pairing_already_used
                        "device_limit_reached" -> R.string.controller_pairing_limit
                        "pairing_rate_limited" -> R.string.controller_pairing_rate_limited
                        else -> errorMessage(error)
                    }
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    /**
     * Checked in order: a network failure first, then HTTP 401, then any other exception, such as
     * the IllegalStateException from ensureController.
     */
    private fun errorMessage(error: Exception): Int = when {
        error is ApiNetworkException -> R.string.controller_network_error
        error is ApiException && error.statusCode == 401 -> R.string.controller_auth_error
        else -> R.string.controller_server_error
    }

    private fun card(background: Int) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundResource(background)
        setPadding(dp(16), dp(14), dp(16), dp(14))
        // Full width with a 12 dp gap below each card.
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { bottomMargin = dp(12) }
    }

    private fun text(value: String, sizeSp: Float, color: Int) = TextView(this).apply {
        text = value
        textSize = sizeSp
        setTextColor(color)
    }

    /**
     * The conversion truncates: at density 2.75, 10 dp is 27.5 and becomes 27 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}

/*
 * Shows one remotely managed device, chosen by an id passed in the launching intent, and lets the
 * user edit its button count and four contact slots, rename or delete it, and start or stop a
 * remote alert on it. onCreate binds the views and listeners, then loadFromServer fetches the
 * device detail on a background thread, and applyDetail copies it into the in-memory config that
 * edits change and saveRemoteConfig sends back. Each network call runs on a plain Thread and posts
 * its outcome with runOnUiThread. The loading flag, toggled together with setBusy, keeps load,
 * save and delete from overlapping. Remote alert state sits in three volatile fields shared with a
 * polling thread and is mostly updated by renderRemoteAlertStatus, which ignores statuses for
 * older commands.
 */
package com.rennolia.senior

import android.graphics.Color
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

class ControllerDeviceActivity : AppCompatActivity() {
    /**
     * onCreate finishes the activity when the extra is missing or blank, so every later method
     * runs with a non-blank id.
     */
    private lateinit var deviceId: String
    /**
     * True while a load, save or delete is in flight. Those methods return early when it is set,
     * and the rename, delete and alert actions also check it.
     */
    private var loading = false
    /**
     * True when the on-screen config has edits the server has not accepted yet. It only decides
     * which status text refreshConfigUi shows.
     */
    private var dirty = false
    /** Set once the server's detail has been shown; until then the config on screen is not the device's. */
    private var loaded = false
    /**
     * Number of visible contact rows, normally 1 to 4 from the count buttons. A server value
     * outside that range hides every row (0) or highlights no count button.
     */
    private var buttonCount = 3
    /**
     * ensureFourContacts keeps this at exactly four entries, because refreshConfigUi and
     * showEditContact index it by row position 0 to 3.
     */
    private var contacts = mutableListOf<ApiContact>()
    /**
     * Version last reported by the server, either from the loaded config or returned by a save,
     * and 0 when the device has no config yet. It is only displayed.
     */
    private var configVersion = 0L
    /**
     * Volatile because the send and polling threads read and write it while the UI thread also
     * updates it. 0 means no known alert command, and renderRemoteAlertStatus never lowers it.
     */
    @Volatile
    private var latestAlertCommandId = 0L
    /**
     * True while the latest alert is in a non-final state; this turns the alert button into a stop
     * button.
     */
    @Volatile
    private var latestAlertActive = false
    /**
     * Set when a stop has been asked for, either locally or by a stop_requested status, so a
     * second stop request is not sent.
     */
    @Volatile
    private var latestAlertStopRequested = false
    /**
     * Time of the device's last status update from the loaded detail. confirmRemoteAlert uses it
     * to warn that the device may be unreachable.
     */
    private var lastDeviceUpdatedAtMs: Long? = null

    private lateinit var deviceName: TextView
    private lateinit var connectionState: TextView
    private lateinit var connectionWarning: TextView
    private lateinit var lastActivity: TextView
    private lateinit var configState: TextView
    private lateinit var saveButton: Button
    private lateinit var renameButton: Button
    private lateinit var deleteButton: Button
    private lateinit var remoteAlertButton: Button
    private lateinit var remoteAlertState: TextView
    private lateinit var countButtons: List<Button>
    private lateinit var contactRows: List<View>
    private lateinit var contactTexts: List<TextView>
    private lateinit var editButtons: List<Button>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra becomes blank, and the activity closes before any view is inflated or
        // bound.
        deviceId = intent.getStringExtra(EXTRA_DEVICE_ID).orEmpty()
        if (deviceId.isBlank()) {
            finish()
            return
        }

        setContentView(R.layout.activity_controller_device)
        EdgeToEdgeHelper.apply(findViewById(R.id.controllerDeviceRoot), true, true)
        UiScale.apply(this, findViewById(R.id.controllerDeviceRoot))

        findViewById<ImageButton>(R.id.buttonDeviceBack).setOnClickListener { finish() }

        deviceName = findViewById(R.id.deviceName)
        connectionState = findViewById(R.id.deviceConnectionState)
        connectionWarning = findViewById(R.id.deviceConnectionWarning)
        lastActivity = findViewById(R.id.deviceLastActivity)
        configState = findViewById(R.id.remoteConfigState)
        saveButton = findViewById(R.id.buttonQueueRemoteConfig)
        renameButton = findViewById(R.id.buttonRenameDevice)
        deleteButton = findViewById(R.id.buttonDeleteDevice)
        remoteAlertButton = findViewById(R.id.buttonRemoteAlert)
        remoteAlertState = findViewById(R.id.remoteAlertState)
        // Rows, texts, edit buttons and count buttons are parallel lists indexed 0 to 3, one entry
        // per contact slot.
        contactRows = listOf(
            findViewById(R.id.remoteContactRow1),
            findViewById(R.id.remoteContactRow2),
            findViewById(R.id.remoteContactRow3),
            findViewById(R.id.remoteContactRow4),
        )
        contactTexts = listOf(
            findViewById(R.id.remoteContactText1),
            findViewById(R.id.remoteContactText2),
            findViewById(R.id.remoteContactText3),
            findViewById(R.id.remoteContactText4),
        )
        editButtons = listOf(
            findViewById(R.id.buttonRemoteEdit1),
            findViewById(R.id.buttonRemoteEdit2),
            findViewById(R.id.buttonRemoteEdit3),
            findViewById(R.id.buttonRemoteEdit4),
        )
        countButtons = listOf(
            findViewById(R.id.buttonRemoteCount1),
            findViewById(R.id.buttonRemoteCount2),
            findViewById(R.id.buttonRemoteCount3),
            findViewById(R.id.buttonRemoteCount4),
        )

        // The count button at index i selects i + 1 rows; for example, the third button sets
        // buttonCount to 3. It only marks the config dirty, and nothing is sent until save.
        countButtons.forEachIndexed { index, button ->
            button.setOnClickListener {
                buttonCount = index + 1
                dirty = true
                refreshConfigUi()
            }
        }
        editButtons.forEachIndexed { index, button ->
            button.setOnClickListener { showEditContact(index) }
        }
        // Clearing the tint list lets the drawable background show instead of the theme tint; the
        // same is done for each styled button below.
        renameButton.backgroundTintList = null
        renameButton.setBackgroundResource(R.drawable.outline_action_button_background)
        renameButton.setTextColor(Color.parseColor("#0F4C81"))
        renameButton.setOnClickListener { showRenameDialog() }
        saveButton.backgroundTintList = null
        saveButton.setBackgroundResource(R.drawable.controller_primary_button_background)
        saveButton.setTextColor(Color.WHITE)
        saveButton.setOnClickListener { saveRemoteConfig() }
        deleteButton.backgroundTintList = null
        deleteButton.setBackgroundResource(R.drawable.danger_action_button_background)
        deleteButton.setTextColor(Color.parseColor("#B42318"))
        deleteButton.setOnClickListener { confirmDeleteDevice() }
        remoteAlertButton.backgroundTintList = null
        remoteAlertButton.setBackgroundResource(R.drawable.controller_primary_button_background)
        remoteAlertButton.setTextColor(Color.WHITE)
        remoteAlertButton.setOnClickListener { handleRemoteAlertButton() }

        // Loading starts only after every view is bound, because applyDetail and setBusy touch
        // them.
        loadFromServer()
    }

    /**
     * A call while any load, save or delete runs is ignored. Any failure, including a missing
     * controller registration, only shows the load error text and leaves loaded false, so saving
     * stays blocked.
     */
    private fun loadFromServer() {
        if (loading) return
        loading = true
        setBusy(true)
        configState.text = getString(R.string.controller_device_loading)

        Thread {
            try {
                val controller = ServerAuthStore.controller(this)
                    ?: throw IllegalStateException("controller is not registered")
                val detail = ApiClient.getControllerDevice(controller.controllerToken, deviceId)
                runOnUiThread {
                    // loading is cleared before setBusy(false) because updateRemoteAlertButton,
                    // called from setBusy, reads loading to decide whether the alert button is
                    // enabled.
                    loading = false
                    setBusy(false)
                    applyDetail(detail)
                }
            } catch (_: Exception) {
                runOnUiThread {
                    loading = false
                    setBusy(false)
                    configState.text = getString(R.string.controller_device_load_error)
                }
            }
        }.start()
    }

    /**
     * Replaces the whole on-screen state with the server's detail and drops unsaved edits, since
     * dirty is reset. With no config it falls back to three visible rows, four default named
     * contacts with empty phones, and version 0.
     */
    private fun applyDetail(detail: ApiDeviceDetail) {
        deviceName.text = detail.displayName
        lastDeviceUpdatedAtMs = detail.status?.updatedAtMs
        renderStatus(detail.status)
        renderRemoteAlertStatus(detail.latestAlert)
        // Set before the config branch, so saving is allowed even when the server had no config
        // and defaults are shown.
        loaded = true
        detail.config?.let { config ->
            buttonCount = config.buttonCount
            contacts = config.contacts.toMutableList()
            configVersion = config.version
        } ?: run {
            buttonCount = 3
            contacts = mutableListOf(
                ApiContact("Сын", ""),
                ApiContact("Дочь", ""),
                ApiContact("Врач", ""),
                ApiContact("Контакт 4", ""),
            )
            configVersion = 0L
        }
        // Trims or pads the server's contact list to four entries before refreshConfigUi indexes
        // it.
        ensureFourContacts()
        dirty = false
        refreshConfigUi()
    }

    private fun renderStatus(status: ApiDeviceStatus?) {
        // Label, colors and warning come from ControllerStatusUi, based on the last update time. A
        // null status passes null for both times, and the warning view is hidden when there is no
        // warning.
        val uiState = ControllerStatusUi.connection(this, status?.updatedAtMs)
        connectionState.text = uiState.label
        connectionState.setTextColor(uiState.textColor)
        connectionState.setBackgroundResource(uiState.backgroundRes)
        connectionWarning.text = uiState.warning.orEmpty()
        connectionWarning.setTextColor(uiState.textColor)
        connectionWarning.setBackgroundResource(uiState.backgroundRes)
        connectionWarning.visibility = if (uiState.warning == null) View.GONE else View.VISIBLE
        lastActivity.text = ControllerStatusUi.formatLastActivity(this, status?.lastActivityMs)
    }

    /**
     * Redraws rows, count buttons and status text from buttonCount, contacts, dirty and
     * configVersion. Row i is visible when i < buttonCount; for example, buttonCount 2 shows rows
     * 0 and 1 and hides rows 2 and 3. Blank names and phones show placeholder strings.
     */
    private fun refreshConfigUi() {
        ensureFourContacts()
        contactRows.forEachIndexed { index, row ->
            row.visibility = if (index < buttonCount) View.VISIBLE else View.GONE
            val contact = contacts[index]
            contactTexts[index].text = getString(
                R.string.remote_contact_summary,
                index + 1,
                contact.name.ifBlank { getString(R.string.contact_without_name) },
                contact.phone.ifBlank { getString(R.string.phone_not_set) },
            )
        }
        countButtons.forEachIndexed { index, button ->
            val selected = index + 1 == buttonCount
            button.backgroundTintList = null
            button.setBackgroundResource(
                if (selected) R.drawable.controller_primary_button_background
                else R.drawable.outline_action_button_background
            )
            button.setTextColor(if (selected) Color.WHITE else Color.parseColor("#0F4C81"))
        }
        // Both messages include the version. The unsaved message shows the last server version,
        // not a new one.
        configState.text = if (dirty) {
            getString(R.string.remote_config_unsaved, configVersion)
        } else {
            getString(R.string.remote_config_version, configVersion)
        }
    }

    /**
     * Ignored while loading. The positive button's listener is replaced in the show listener so
     * that a blank name keeps the dialog open with an error instead of closing it automatically.
     */
    private fun showRenameDialog() {
        if (loading) return

        val nameInput = EditText(this).apply {
            hint = getString(R.string.controller_relative_name_hint)
            setText(deviceName.text)
            setSelection(text.length)
            inputType = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_CLASS_TEXT
            // Names are capped at 40 characters here and trimmed before they are sent.
            filters = arrayOf(InputFilter.LengthFilter(40))
            setSingleLine(true)
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.controller_rename_title)
            .setView(nameInput)
            .setPositiveButton(R.string.save, null)
            .setNegativeButton(R.string.cancel, null)
            .create()

        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val newName = nameInput.text.toString().trim()
                if (newName.isBlank()) {
                    nameInput.error = getString(R.string.controller_relative_name_required)
                    return@setOnClickListener
                }
                // Disabled to stop repeat taps while the request runs. renameDevice re-enables it
                // on failure.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
                renameDevice(newName, dialog)
            }
        }
        dialog.show()
    }

    /**
     * Runs the rename on a background thread without setting loading, so other actions stay
     * available. The header shows the name the server returns, which can differ from the typed
     * one. With no controller registration or on any error, the dialog stays open and its button
     * is re-enabled.
     */
    private fun renameDevice(newName: String, dialog: AlertDialog) {
        val controller = ServerAuthStore.controller(this) ?: run {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
            Toast.makeText(this, R.string.controller_device_load_error, Toast.LENGTH_LONG).show()
            return
        }

        Thread {
            try {
                val savedName = ApiClient.updateDeviceName(controller.controllerToken, deviceId, newName)
                runOnUiThread {
                    deviceName.text = savedName
                    dialog.dismiss()
                    Toast.makeText(this, R.string.controller_rename_success, Toast.LENGTH_SHORT).show()
                }
            } catch (_: Exception) {
                runOnUiThread {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
                    Toast.makeText(this, R.string.controller_rename_error, Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    private fun confirmDeleteDevice() {
        if (loading) return
        // The confirmation names the device by its current header text, or by a default name when
        // the header is blank. Deletion starts only from the positive button.
        val name = deviceName.text.toString().ifBlank {
            getString(R.string.controller_default_relative_name)
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.controller_delete_title)
            .setMessage(getString(R.string.controller_delete_message, name))
            .setPositiveButton(R.string.controller_delete_confirm) { _, _ -> deleteDevice() }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Returns silently without a controller registration. On success it also clears this phone's
     * own sensor registration when it has the same device id, then closes the screen without
     * clearing the busy state. On failure the controls are re-enabled.
     */
    private fun deleteDevice() {
        val controller = ServerAuthStore.controller(this) ?: return
        if (loading) return
        loading = true
        setBusy(true)
        Thread {
            try {
                ApiClient.deleteControllerDevice(controller.controllerToken, deviceId)
                ServerAuthStore.sensor(this)
                    ?.takeIf { it.deviceId == deviceId }
                    ?.let { ServerAuthStore.clearSensorRegistration(this) }
                runOnUiThread {
                    loading = false
                    Toast.makeText(this, R.string.controller_delete_success, Toast.LENGTH_LONG).show()
                    finish()
                }
            } catch (_: Exception) {
                runOnUiThread {
                    loading = false
                    setBusy(false)
                    Toast.makeText(this, R.string.controller_delete_error, Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    private fun handleRemoteAlertButton() {
        // While an alert is active and its command id is known, the button stops it; otherwise it
        // asks before sending a new one. Taps are ignored while loading or while the button is
        // disabled, for example during a send or stop.
        if (loading || !remoteAlertButton.isEnabled) return
        if (latestAlertActive && latestAlertCommandId > 0L) {
            stopRemoteAlertFromController()
        } else {
            confirmRemoteAlert()
        }
    }

    private fun confirmRemoteAlert() {
        if (loading || !remoteAlertButton.isEnabled) return
        val name = deviceName.text.toString().ifBlank {
            getString(R.string.controller_default_relative_name)
        }
        val lastSeenAt = lastDeviceUpdatedAtMs
        // The device counts as probably unavailable when no update time is known or the last one
        // is older than DEVICE_UNAVAILABLE_MS; for example, an update 4 hours ago picks the
        // unavailable message. Only the message changes, and sending is still allowed.
        val deviceProbablyUnavailable = lastSeenAt == null ||
            System.currentTimeMillis() - lastSeenAt > DEVICE_UNAVAILABLE_MS
        AlertDialog.Builder(this)
            .setTitle(R.string.controller_remote_alert_confirm_title)
            .setMessage(
                getString(
                    if (deviceProbablyUnavailable) {
                        R.string.controller_remote_alert_confirm_message_unavailable
                    } else {
                        R.string.controller_remote_alert_confirm_message
                    },
                    name,
                ),
            )
            .setPositiveButton(R.string.controller_remote_alert_confirm) { _, _ -> sendRemoteAlert() }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Sends an alert command, shows it at once as sent using a locally built status, then keeps
     * polling on the same thread until the command ends or expires. The button stays disabled
     * until a status render or an error re-enables it.
     */
    private fun sendRemoteAlert() {
        val controller = ServerAuthStore.controller(this)
        if (controller == null) {
            remoteAlertState.text = getString(R.string.controller_remote_alert_error)
            return
        }
        remoteAlertButton.isEnabled = false
        remoteAlertState.setTextColor(Color.parseColor("#475467"))
        remoteAlertState.text = getString(R.string.controller_remote_alert_sending)

        Thread {
            try {
                val command = ApiClient.sendRemoteAlert(controller.controllerToken, deviceId)
                // Stored before the UI post so that renderRemoteAlertStatus and the polling checks
                // treat this command as current.
                latestAlertCommandId = command.commandId
                runOnUiThread {
                    // This local status fills only the id, creation time, expiry and current time,
                    // with state sent; every other field is null.
                    renderRemoteAlertStatus(
                        ApiRemoteAlertStatus(
                            command.commandId,
                            command.createdAtMs,
                            command.expiresAtMs,
                            System.currentTimeMillis(),
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            "sent",
                        )
                    )
                }
                // Polling blocks this background thread, not the UI thread.
                pollRemoteAlert(controller.controllerToken, command)
            } catch (error: ApiException) {
                // Server detail codes map to specific messages. Two codes share the
                // server-not-ready text, and any other code shows the generic error.
                runOnUiThread {
                    remoteAlertButton.isEnabled = true
                    remoteAlertState.setTextColor(Color.parseColor("#B42318"))
                    remoteAlertState.text = getString(
                        when (error.detailCode) {
                            "push_not_registered" -> R.string.controller_remote_alert_not_ready
                            "alert_rate_limited" -> R.string.controller_remote_alert_rate_limited
                            "push_dependency_missing" -> R.string.controller_remote_alert_server_not_ready
                            "push_not_configured" -> R.string.controller_remote_alert_server_not_ready
                            else -> R.string.controller_remote_alert_error
                        }
                    )
                }
            } catch (_: Exception) {
                runOnUiThread {
                    remoteAlertButton.isEnabled = true
                    remoteAlertState.setTextColor(Color.parseColor("#B42318"))
                    remoteAlertState.text = getString(R.string.controller_remote_alert_error)
                }
            }
        }.start()
    }

    private fun stopRemoteAlertFromController() {
        // The id is captured first so the request targets the alert that was shown when the button
        // was tapped. No request is made when there is no command or a stop is already pending.
        val commandId = latestAlertCommandId
        if (commandId <= 0L || latestAlertStopRequested) return
        val controller = ServerAuthStore.controller(this)
        if (controller == null) {
            remoteAlertState.setTextColor(Color.parseColor("#B42318"))
            remoteAlertState.text = getString(R.string.controller_remote_alert_stop_error)
            return
        }

        latestAlertStopRequested = true
        remoteAlertButton.isEnabled = false
        remoteAlertState.setTextColor(Color.parseColor("#475467"))
        remoteAlertState.text = getString(R.string.controller_remote_alert_stopping)
        Thread {
            try {
                val status = ApiClient.stopRemoteAlert(controller.controllerToken, deviceId, commandId)
                runOnUiThread {
                    // The response is rendered only if no newer command has become current in the
                    // meantime.
                    if (latestAlertCommandId == commandId) renderRemoteAlertStatus(status)
                }
            } catch (error: ApiException) {
                runOnUiThread {
                    // Clearing the pending flag lets the user retry. updateRemoteAlertButton then
                    // recomputes the label and enabled state from the alert fields.
                    latestAlertStopRequested = false
                    remoteAlertButton.isEnabled = !loading
                    remoteAlertState.setTextColor(Color.parseColor("#B42318"))
                    remoteAlertState.text = getString(
                        when (error.detailCode) {
                            "push_not_registered" -> R.string.controller_remote_alert_not_ready
                            else -> R.string.controller_remote_alert_stop_error
                        }
                    )
                    updateRemoteAlertButton()
                }
            } catch (_: Exception) {
                runOnUiThread {
                    latestAlertStopRequested = false
                    remoteAlertButton.isEnabled = !loading
                    remoteAlertState.setTextColor(Color.parseColor("#B42318"))
                    remoteAlertState.text = getString(R.string.controller_remote_alert_stop_error)
                    updateRemoteAlertButton()
                }
            }
        }.start()
    }

    /**
     * Polls the command status until it reaches a final state, the activity finishes, or 12 s pass
     * after the command's expiry. It polls every second for the first 15 s after creation, then
     * every 5 s. For example, for a command created at T and expiring at T+60 s, it polls once a
     * second until T+15 s, then every 5 s until T+72 s, then makes one last request.
     */
    private fun pollRemoteAlert(controllerToken: String, command: ApiRemoteAlertCommand) {
        val finishAt = command.expiresAtMs + 12_000L
        while (!isFinishing && !isDestroyed && System.currentTimeMillis() <= finishAt) {
            try {
                val status = ApiClient.getRemoteAlertStatus(controllerToken, deviceId, command.commandId)
                // Checked on this thread and again on the UI thread, because a newer alert may
                // replace the command between the check and the posted render.
                if (latestAlertCommandId == command.commandId) {
                    runOnUiThread {
                        if (latestAlertCommandId == command.commandId) {
                            renderRemoteAlertStatus(status)
                        }
                    }
                }
                // These states return directly and skip the final refresh below.
                if (status.state in setOf("stopped", "failed", "not_delivered")) return
            } catch (_: Exception) {
                // Ignored; the next poll tries again.
            }

            val pollAge = System.currentTimeMillis() - command.createdAtMs
            val delay = if (pollAge < 15_000L) 1_000L else 5_000L
            try {
                Thread.sleep(delay)
            } catch (_: InterruptedException) {
                // An interrupt ends polling without a final refresh.
                return
            }
        }
        // One more status read after the time window, so the screen shows the state at expiry
        // rather than the last polled one.
        try {
            val status = ApiClient.getRemoteAlertStatus(controllerToken, deviceId, command.commandId)
            if (latestAlertCommandId == command.commandId) {
                runOnUiThread {
                    if (latestAlertCommandId == command.commandId) {
                        renderRemoteAlertStatus(status)
                    }
                }
            }
        } catch (_: Exception) {
            // Final refresh is best effort.
        }
    }

    /**
     * A null status clears the alert state and text. A status for an older command than the
     * current one is ignored, so a late response cannot overwrite a newer alert; an equal or newer
     * id becomes current. Active states turn the button into a stop button, and stop_requested
     * also marks a stop as pending.
     */
    private fun renderRemoteAlertStatus(status: ApiRemoteAlertStatus?) {
        if (status == null) {
            latestAlertActive = false
            latestAlertStopRequested = false
            remoteAlertState.text = ""
            updateRemoteAlertButton()
            return
        }
        if (status.commandId < latestAlertCommandId) return
        latestAlertCommandId = status.commandId
        latestAlertActive = status.state in setOf(
            "queued",
            "sent",
            "delivered",
            "playing",
            "stop_requested",
        )
        latestAlertStopRequested = status.state == "stop_requested"
        // Colors group states into success, failure and neutral. The text picks a message per
        // state, picks by stop reason for stopped, and falls back to the waiting text for unknown
        // states.
        remoteAlertState.setTextColor(
            when (status.state) {
                "delivered",
                "playing",
                "stopped",
                -> Color.parseColor("#067647")
                "failed",
                "not_delivered",
                -> Color.parseColor("#B42318")
                else -> Color.parseColor("#475467")
            }
        )
        remoteAlertState.text = getString(
            when (status.state) {
                "sent" -> R.string.controller_remote_alert_sent_waiting
                "delivered" -> R.string.controller_remote_alert_delivered
                "playing" -> R.string.controller_remote_alert_playing
                "stop_requested" -> R.string.controller_remote_alert_stopping
                "stopped" -> when (status.stopReason) {
                    "timeout" -> R.string.controller_remote_alert_stopped_timeout
                    "replaced" -> R.string.controller_remote_alert_replaced
                    "user" -> R.string.controller_remote_alert_stopped_user
                    "controller" -> R.string.controller_remote_alert_stopped_controller
                    else -> R.string.controller_remote_alert_stopped
                }
                "queued" -> R.string.controller_remote_alert_sending
                "failed" -> R.string.controller_remote_alert_error
                "not_delivered" -> R.string.controller_remote_alert_not_delivered
                else -> R.string.controller_remote_alert_sent_waiting
            }
        )
        updateRemoteAlertButton()
    }

    /**
     * Derives style, label and enabled state from latestAlertActive, latestAlertStopRequested and
     * loading. The guard covers calls made before onCreate has bound the button. An active alert
     * with a pending stop shows the stopping label and stays disabled.
     */
    private fun updateRemoteAlertButton() {
        if (!::remoteAlertButton.isInitialized) return
        remoteAlertButton.backgroundTintList = null
        if (latestAlertActive) {
            remoteAlertButton.setBackgroundResource(R.drawable.danger_action_button_background)
            remoteAlertButton.setTextColor(Color.parseColor("#B42318"))
            remoteAlertButton.setText(
                if (latestAlertStopRequested) R.string.controller_remote_alert_stopping_button
                else R.string.controller_remote_alert_stop_button
            )
            remoteAlertButton.isEnabled = !loading && !latestAlertStopRequested
        } else {
            remoteAlertButton.setBackgroundResource(R.drawable.controller_primary_button_background)
            remoteAlertButton.setTextColor(Color.WHITE)
            remoteAlertButton.setText(R.string.controller_remote_alert_button)
            remoteAlertButton.isEnabled = !loading
        }
    }

    /**
     * Edits one slot in memory only; the change marks the config dirty, and saveRemoteConfig sends
     * it later. A blank name keeps the dialog open with an error. The phone may be empty and is
     * stored trimmed.
     */
    private fun showEditContact(index: Int) {
        ensureFourContacts()
        val contact = contacts[index]
        val nameInput = EditText(this).apply {
            hint = getString(R.string.contact_name_hint)
            setText(contact.name)
            setSelection(text.length)
            inputType = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_CLASS_TEXT
        }
        val phoneInput = EditText(this).apply {
            hint = getString(R.string.contact_phone_hint)
            setText(contact.phone)
            inputType = InputType.TYPE_CLASS_PHONE
        }
        val form = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // dp converts to pixels; for example, 20 at density 2.0 gives 40.
            setPadding(dp(20), dp(8), dp(20), 0)
            addView(nameInput)
            addView(
                phoneInput,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply {
                    topMargin = dp(8)
                },
            )
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle(getString(R.string.edit_remote_contact_title, index + 1))
            .setView(form)
            .setPositiveButton(R.string.save, null)
            .setNegativeButton(R.string.cancel, null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val name = nameInput.text.toString().trim()
                if (name.isEmpty()) {
                    nameInput.error = getString(R.string.contact_name_required)
                    return@setOnClickListener
                }
                contacts[index] = ApiContact(name, phoneInput.text.toString().trim())
                dirty = true
                refreshConfigUi()
                dialog.dismiss()
            }
        }
        dialog.show()
    }

    /**
     * Sends the count and contacts as a snapshot taken on the UI thread, so edits made during the
     * request are not mixed into it. Success takes the server's new version and clears dirty;
     * failure keeps dirty true so the unsaved message stays.
     */
    private fun saveRemoteConfig() {
        if (loading) return
        val controller = ServerAuthStore.controller(this)
        // Before a successful load the screen holds defaults, which would overwrite the server's config.
        if (controller == null || !loaded) {
            Toast.makeText(this, R.string.controller_device_load_error, Toast.LENGTH_LONG).show()
            return
        }
        // The contacts are normalized to four entries before the snapshot.
        ensureFourContacts()
        loading = true
        setBusy(true)
        configState.text = getString(R.string.remote_config_sending)
        val submittedCount = buttonCount
        val submittedContacts = contacts.toList()

        Thread {
            try {
                val version = ApiClient.updateControllerConfig(
                    controller.controllerToken,
                    deviceId,
                    submittedCount,
                    submittedContacts,
                )
                runOnUiThread {
                    loading = false
                    setBusy(false)
                    configVersion = version
                    dirty = false
                    refreshConfigUi()
                    Toast.makeText(this, R.string.remote_config_sent, Toast.LENGTH_LONG).show()
                }
            } catch (_: Exception) {
                runOnUiThread {
                    loading = false
                    setBusy(false)
                    dirty = true
                    refreshConfigUi()
                    Toast.makeText(this, R.string.remote_config_send_error, Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    /**
     * Enables or disables every action button together. The alert button is set directly, then
     * updateRemoteAlertButton recomputes it, which keeps it disabled while a stop is pending;
     * since that reads loading, callers clear loading before calling setBusy(false).
     */
    private fun setBusy(busy: Boolean) {
        saveButton.isEnabled = !busy
        renameButton.isEnabled = !busy
        deleteButton.isEnabled = !busy
        remoteAlertButton.isEnabled = !busy
        updateRemoteAlertButton()
        countButtons.forEach { it.isEnabled = !busy }
        editButtons.forEach { it.isEnabled = !busy }
    }

    /**
     * Pads missing slots with placeholder names numbered by position; for example, with two
     * contacts it adds slots 3 and 4. It drops any entries past the fourth.
     */
    private fun ensureFourContacts() {
        while (contacts.size < 4) {
            contacts.add(ApiContact("Контакт ${contacts.size + 1}", ""))
        }
        if (contacts.size > 4) {
            contacts = contacts.take(4).toMutableList()
        }
    }

    /**
     * The product is truncated toward zero.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    companion object {
        // Intent key read in onCreate.
        const val EXTRA_DEVICE_ID = "device_id"
        private const val ALERT_REPEAT_COOLDOWN_MS = 5_000L
        // 3 hours in milliseconds (10,800,000), used by confirmRemoteAlert.
        private const val DEVICE_UNAVAILABLE_MS = 3 * 60 * 60 * 1000L
    }
}

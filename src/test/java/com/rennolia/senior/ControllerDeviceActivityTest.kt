/*
 * Drives the controller's device screen against the test server while the same app also holds a
 * sensor registration, so one process plays both phones. pairThisSensor runs before each test: it
 * registers the sensor, registers and saves a controller, and claims the sensor's pairing code,
 * giving a device the screen can load by its id. open builds the screen with that id and blocks
 * until the loaded name appears, and dialog and inputs then reach the AlertDialogs the screen
 * opens. Sensor-side effects are checked by calling SensorServerSync.syncNow directly after the
 * controller acts.
 */
package com.rennolia.senior

import android.content.Context
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The controller's device screen, with this phone's own sensor paired to it. */
@RunWith(RobolectricTestRunner::class)
class ControllerDeviceActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = TestHost.server
    private lateinit var deviceId: String
    /**
     * Kept in a field so a test can move the opened screen through pause, stop and destroy after
     * using it.
     */
    private lateinit var screen: ActivityController<ControllerDeviceActivity>

    @Before
    fun pairThisSensor() {
        // The sensor role must be set before the sync, which registers this app as a sensor and
        // stores its device id and pairing code.
        AppRoleStore.set(app, AppRoleStore.ROLE_SENSOR)
        SensorServerSync.syncNow(app)
        deviceId = ServerAuthStore.sensor(app)!!.deviceId
        // Saving the controller lets ServerAuthStore.controller return it later, as
        // aFailedLoadSavesNothingOverTheServersConfig and alertRefusalsShowTheirOwnMessages rely
        // on.
        val controller = ApiClient.registerController()
        ServerAuthStore.saveController(app, controller)
        // Claiming the code links the sensor's device to this controller under the given name,
        // which becomes the device's name on the server.
        ApiClient.claimPairingCode(controller.controllerToken, ServerAuthStore.sensorPairingCode(app), "Мама")
    }

    private fun open(): ControllerDeviceActivity {
        screen = Robolectric.buildActivity(
            ControllerDeviceActivity::class.java,
            Intent(app, ControllerDeviceActivity::class.java).putExtra(ControllerDeviceActivity.EXTRA_DEVICE_ID, deviceId),
        ).setup()
        val activity = screen.get()
        // The screen loads asynchronously, so the test waits until the name label matches the
        // server's record before checking anything else.
        TestHost.waitFor { activity.findViewById<TextView>(R.id.deviceName).text.toString() == server.deviceById(deviceId)!!.name }
        return activity
    }

    private fun text(activity: ControllerDeviceActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Idles first so a dialog opened by a click is showing before the latest one is fetched; the
     * cast fails if the newest dialog is not an AlertDialog.
     */
    private fun dialog() = TestHost.idle().let { ShadowDialog.getLatestDialog() as AlertDialog }

    /**
     * Collects every EditText in the dialog's view tree; callers destructure the result, so they
     * rely on the order findAll returns, with the name field before the phone field.
     */
    private fun inputs(dialog: AlertDialog) = TestHost.findAll(dialog.window!!.decorView) { it is EditText }.map { it as EditText }

    @Test
    fun detailRenameAndDelete() {
        val activity = open()
        // Right after pairing, the screen is expected to report the device as online.
        assertEquals(activity.getString(R.string.controller_online), text(activity, R.id.deviceConnectionState))

        activity.findViewById<Button>(R.id.buttonRenameDevice).performClick()
        val rename = dialog()
        val name = inputs(rename).single()
        // Spaces only: the rename must treat a whitespace-only name as empty, set the field's
        // error and save nothing.
        name.setText("  ")
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(activity.getString(R.string.controller_relative_name_required), name.error)
        name.setText("Бабушка Нина")
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The rename reaches the server asynchronously, and both the label and the server record
        // must end up with the new name.
        TestHost.waitFor { text(activity, R.id.deviceName) == "Бабушка Нина" }
        assertEquals("Бабушка Нина", server.deviceById(deviceId)!!.name)

        activity.findViewById<Button>(R.id.buttonDeleteDevice).performClick()
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Confirming the delete finishes the screen once the server call returns, and the device
        // record is gone by then.
        TestHost.waitFor { activity.isFinishing }
        assertNull(server.deviceById(deviceId))
        // The sensor's next sync registers it anew.
        assertTrue(SensorServerSync.syncNow(app).newlyRegistered)
    }

    @Test
    fun remoteSpeedDialIsSavedAndTheSensorAppliesIt() {
        val activity = open()
        // Before any remote edit, the config state shows version 0.
        assertEquals(activity.getString(R.string.remote_config_version, 0L), text(activity, R.id.remoteConfigState))
        activity.findViewById<Button>(R.id.buttonRemoteCount2).performClick()
        activity.findViewById<Button>(R.id.buttonRemoteEdit1).performClick()
        val edit = dialog()
        // The edit dialog holds two fields, name then phone.
        val (name, phone) = inputs(edit)
        name.setText("")
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(activity.getString(R.string.contact_name_required), name.error)
        name.setText("Ира")
        phone.setText("+7101")
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Saving the dialog only changes the local draft: the state still shows version 0, now
        // marked unsaved, and nothing has been sent.
        assertEquals(activity.getString(R.string.remote_config_unsaved, 0L), text(activity, R.id.remoteConfigState))

        activity.findViewById<Button>(R.id.buttonQueueRemoteConfig).performClick()
        // Queueing uploads the draft; the server moves the version from 0 to 1, and the label
        // follows once the call returns.
        TestHost.waitFor { text(activity, R.id.remoteConfigState) == activity.getString(R.string.remote_config_version, 1L) }
        assertEquals(2, server.deviceById(deviceId)!!.config!!.buttonCount)

        // The sensor's next sync sees version 1 and writes it into its own speed_dial preferences,
        // under speed_dial_count and the numbered label and phone keys.
        assertTrue(SensorServerSync.syncNow(app).configApplied)
        val speedDial = app.getSharedPreferences("speed_dial", Context.MODE_PRIVATE)
        assertEquals(2, speedDial.getInt("speed_dial_count", 0))
        assertEquals("Ира", speedDial.getString("speed_dial_1_label", null))
        assertEquals("+7101", speedDial.getString("speed_dial_1_phone", null))
    }

    @Test
    fun aFailedLoadSavesNothingOverTheServersConfig() {
        val controller = ServerAuthStore.controller(app)!!
        // Stores a config on the server first, version 1 with two buttons and four contacts, so
        // the test can show that a screen whose load failed does not overwrite it.
        ApiClient.updateControllerConfig(controller.controllerToken, deviceId, 2, List(4) { ApiContact("Ира $it", "+7$it") })
        val serverUrl = System.getProperty("senior.api.url")
        // Points the API address at one the test expects to fail, only while the screen is built
        // and its load runs.
        System.setProperty("senior.api.url", "https://localhost:1")
        val activity = try {
            Robolectric.buildActivity(
                ControllerDeviceActivity::class.java,
                Intent(app, ControllerDeviceActivity::class.java).putExtra(ControllerDeviceActivity.EXTRA_DEVICE_ID, deviceId),
            ).setup().get().also { activity ->
                TestHost.waitFor { text(activity, R.id.remoteConfigState) == activity.getString(R.string.controller_device_load_error) }
            }
        } finally {
            // Restored in finally, so the queue click below and later tests see the test server's
            // address again.
            System.setProperty("senior.api.url", serverUrl)
        }

        activity.findViewById<Button>(R.id.buttonQueueRemoteConfig).performClick()
        // The address is restored by now, so a request could reach the server; the refusal comes
        // from the screen's failed-load state, which shows the load error as a toast instead of
        // sending.
        assertEquals(activity.getString(R.string.controller_device_load_error), ShadowToast.getTextOfLatestToast())
        // Version still 1 and count still 2, so no upload happened.
        assertEquals(1L, server.deviceById(deviceId)!!.config!!.version)
        assertEquals(2, server.deviceById(deviceId)!!.config!!.buttonCount)
    }

    @Test
    fun alertIsSentFollowedAndStopped() {
        // Gives the sensor a push token through the messaging service's callback; without it, the
        // server refuses alerts, as alertRefusalsShowTheirOwnMessages shows.
        Robolectric.buildService(RemoteAlertMessagingService::class.java).create().get().onNewToken("fcm-$deviceId")
        TestHost.waitFor { server.deviceById(deviceId)!!.pushToken != null }
        val activity = open()
        val state = { text(activity, R.id.remoteAlertState) }
        val button = activity.findViewById<Button>(R.id.buttonRemoteAlert)

        button.performClick()
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The confirmed alert is recorded on the server before its push is handed to this app's
        // sensor side.
        TestHost.waitFor { server.deviceById(deviceId)!!.alerts.isNotEmpty() }
        // deliverPushes passes the queued pushes to the sensor side, which starts ringing; the
        // screen then shows playing and turns the same button into a stop button.
        TestHost.deliverPushes()
        TestHost.waitFor { state() == activity.getString(R.string.controller_remote_alert_playing) }
        assertEquals(activity.getString(R.string.controller_remote_alert_stop_button), button.text.toString())

        // A second click on the same button stops the alert with no confirmation dialog, and the
        // server records a cancel request.
        button.performClick()
        TestHost.waitFor { server.deviceById(deviceId)!!.alerts.last().cancelRequestedAtMs != null }
        TestHost.deliverPushes()
        TestHost.waitFor { state() == activity.getString(R.string.controller_remote_alert_stopped_controller) }
        // Moves the screen through pause, stop and destroy before the test returns.
        screen.pause().stop().destroy()
    }

    @Test
    fun alertRefusalsShowTheirOwnMessages() {
        val activity = open()
        val state = { text(activity, R.id.remoteAlertState) }
        activity.findViewById<Button>(R.id.buttonRemoteAlert).performClick()
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // This test registers no push token, so the server refuses the alert and the screen shows
        // the not-ready message.
        TestHost.waitFor { state() == activity.getString(R.string.controller_remote_alert_not_ready) }

        // Another alert within seconds of the last one.
        ApiClient.registerSensorPush(ServerAuthStore.sensor(app)!!.deviceToken, "fcm-$deviceId")
        // Registers the token through the API and sends one alert directly, so the click below
        // comes right after another alert and hits the rate limit.
        ApiClient.sendRemoteAlert(ServerAuthStore.controller(app)!!.controllerToken, deviceId)
        activity.findViewById<Button>(R.id.buttonRemoteAlert).performClick()
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestHost.waitFor { state() == activity.getString(R.string.controller_remote_alert_rate_limited) }
    }
}

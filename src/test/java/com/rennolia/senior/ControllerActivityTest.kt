/*
 * Robolectric tests that drive ControllerActivity against TestHost.server through real ApiClient
 * calls. Loads run on background threads, so each test waits on the status text before asserting.
 * The first test covers registration, the empty list with the demo card, urgent-first ordering,
 * opening a device, the settings button and the limit toast. The second covers code and name
 * validation in the dialog, a successful claim, and the server message for a reused code.
 */
package com.rennolia.senior

import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The controller's home and pairing, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class ControllerActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Every test starts in the controller role, with TestHost.server accessed first.
        TestHost.server
        AppRoleStore.set(app, AppRoleStore.ROLE_CONTROLLER)
    }

    /** A relative's sensor phone, registered by its own app; returns its pairing code and token. */
    private fun sensorPhone(): ApiSensorRegistration = ApiClient.registerSensor("ДАТЧИК")

    /**
     * Only LinearLayout children count as cards, so the empty-state TextView is skipped.
     */
    private fun cards(list: LinearLayout) = (0 until list.childCount).map { list.getChildAt(it) }.filterIsInstance<LinearLayout>()

    @Test
    fun homeRegistersListsUrgentFirstAndOpensADevice() {
        val controller = Robolectric.buildActivity(ControllerActivity::class.java).setup()
        val activity = controller.get()
        val state = activity.findViewById<TextView>(R.id.controllerState)
        val list = activity.findViewById<LinearLayout>(R.id.controllerDeviceList)
        // "0 of 2" shows that the controller registered and that the server gave a new controller
        // a limit of 2.
        TestHost.waitFor { state.text.toString() == activity.getString(R.string.controller_connected_count, 0, 2) }
        assertTrue(TestHost.showsText(list, ControllerDeviceStore.load(app).displayName))
        assertTrue(TestHost.showsText(list, activity.getString(R.string.controller_demo_notice)))

        // The token was stored by the activity's ensureController.
        val token = ServerAuthStore.controller(app)!!.controllerToken
        val online = sensorPhone()
        val silent = sensorPhone()
        ApiClient.claimPairingCode(token, online.pairingCode, "Мама")
        ApiClient.claimPairingCode(token, silent.pairingCode, "Папа")
        // Only "online" posts a status, so "silent" has no update time.
        ApiClient.postSensorStatus(online.deviceToken, 80, System.currentTimeMillis(), System.currentTimeMillis())

        // Resuming triggers loadDevices again.
        controller.pause().resume()
        TestHost.waitFor { state.text.toString() == activity.getString(R.string.controller_connected_count, 2, 2) }
        // The never-updated device sorts first, so the first card is the one named Папа.
        val (first, second) = cards(list)
        assertTrue(TestHost.showsText(first, "Папа"))
        assertTrue(TestHost.showsText(first, activity.getString(R.string.controller_offline)))
        assertTrue(TestHost.showsText(second, activity.getString(R.string.controller_online)))
        assertTrue(TestHost.showsText(second, activity.getString(R.string.controller_battery_value, 80)))

        // A card click starts ControllerDeviceActivity with that device's id.
        first.performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(ControllerDeviceActivity::class.java.name, opened.component?.className)
        assertEquals(silent.deviceId, opened.getStringExtra(ControllerDeviceActivity.EXTRA_DEVICE_ID))

        activity.findViewById<android.view.View>(R.id.buttonControllerSettings).performClick()
        assertTrue(shadowOf(activity).nextStartedActivity.getBooleanExtra(RoleGateActivity.EXTRA_FORCE_SELECT, false))

        // Two sensors are the unpaid limit.
        activity.findViewById<Button>(R.id.buttonAddSensor).performClick()
        // deviceCount 2 reaches deviceLimit 2, so a toast is shown and no dialog opens.
        assertEquals(activity.getString(R.string.controller_pairing_limit), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pairingDialogChecksTheCodeAndNameAndShowsServerErrors() {
        val activity = Robolectric.buildActivity(ControllerActivity::class.java).setup().get()
        val state = activity.findViewById<TextView>(R.id.controllerState)
        // Waiting for the first load makes deviceLimit 2 before the dialog opens.
        TestHost.waitFor { state.text.toString() == activity.getString(R.string.controller_connected_count, 0, 2) }
        val sensor = sensorPhone()

        activity.findViewById<Button>(R.id.buttonAddSensor).performClick()
        // Idling lets the dialog show and its show listener attach the connect handler.
        TestHost.idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The fields appear in the order they were added to the form: code first, then name.
        val (code, name) = TestHost.findAll(dialog.window!!.decorView) { it is EditText }.map { it as EditText }
        val connect = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        // PairingQr.parse rejects "12ab56", so the code field gets the error and no claim is made.
        code.setText("12ab56")
        connect.performClick()
        assertEquals(activity.getString(R.string.controller_pairing_code_invalid), code.error)
        // The "rr1:" form passes the code check, so the empty name fails next and the dialog stays
        // open.
        code.setText("rr1:${sensor.pairingCode}")
        connect.performClick()
        assertEquals(activity.getString(R.string.controller_relative_name_required), name.error)
        assertTrue(dialog.isShowing)

        name.setText("Бабушка")
        connect.performClick()
        // On success the dialog is dismissed and the reload shows 1 of 2.
        TestHost.waitFor { state.text.toString() == activity.getString(R.string.controller_connected_count, 1, 2) }
        assertTrue(!dialog.isShowing)
        assertTrue(TestHost.showsText(activity.findViewById(R.id.controllerDeviceList), "Бабушка"))

        // A used code gets the server's own message.
        activity.findViewById<Button>(R.id.buttonAddSensor).performClick()
        TestHost.idle()
        val again = ShadowDialog.getLatestDialog() as AlertDialog
        val (code2, name2) = TestHost.findAll(again.window!!.decorView) { it is EditText }.map { it as EditText }
        // The bare code parses too, but the server answers pairing_code_already_used.
        code2.setText(sensor.pairingCode)
        name2.setText("Бабушка")
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestHost.waitFor { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.controller_pairing_already_used) }
        // The failure path keeps the dialog open and re-enables its button.
        assertTrue(again.isShowing)
    }
}

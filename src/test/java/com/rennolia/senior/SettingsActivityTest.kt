/*
 * Drives the sensor's settings screen: the speed-dial count and contact editor, the text-scale
 * buttons, and the pairing code with its QR dialog. setUp reads TestHost.server and saves the
 * sensor role. The screen then loads its pairing state from the server in the background, so the
 * tests wait for the pairing button to become enabled or for the state label to change.
 * latestDialog idles the main looper before fetching the newest AlertDialog.
 */
package com.rennolia.senior

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Read and dropped; kept only for what accessing TestHost.server does.
        TestHost.server
        AppRoleStore.set(app, AppRoleStore.ROLE_SENSOR)
    }

    private fun latestDialog() = TestHost.idle().let { ShadowDialog.getLatestDialog() as AlertDialog }

    @Test
    fun countContactAndTextScale() {
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val activity = controller.get()
        val pairing = { screen: SettingsActivity -> screen.findViewById<Button>(R.id.buttonSensorPairingCode) }
        // The pairing button becomes enabled only after the background pairing load finishes.
        TestHost.waitFor { pairing(activity).isEnabled }
        activity.findViewById<Button>(R.id.buttonCount2).performClick()
        assertEquals(2, app.getSharedPreferences("speed_dial", Context.MODE_PRIVATE).getInt("speed_dial_count", 0))
        // Choosing count 2 stores the count at once and hides the third contact row.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.contactRow3).visibility)

        activity.findViewById<Button>(R.id.buttonEdit1).performClick()
        val dialog = latestDialog()
        val (name, phone) = TestHost.findAll(dialog.window!!.decorView) { it is EditText }.map { it as EditText }
        name.setText(" ")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(activity.getString(R.string.contact_name_required), name.error)
        // A whitespace-only name sets an error and leaves the dialog open.
        assertTrue(dialog.isShowing)
        name.setText("Светлана")
        phone.setText("+7 900 111-22-33")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The summary for slot 1 combines the index, name and phone as entered, with spaces and
        // dashes kept.
        assertEquals(
            activity.getString(R.string.contact_summary_with_phone, 1, "Светлана", "+7 900 111-22-33"),
            activity.findViewById<TextView>(R.id.contactSummary1).text.toString(),
        )

        val before = activity.findViewById<TextView>(R.id.contactSummary1).textSize
        activity.findViewById<Button>(R.id.buttonScale140).performClick()
        // The 140 button stores 40, the amount added on top of 100 percent.
        assertEquals(40, UiScale.getPercent(app))
        val recreated = controller.recreate().get()
        // After recreate, the scale applies: for example, a summary 20 px high before comes out
        // near 28 px, within half a pixel.
        assertEquals(before * 1.4f, recreated.findViewById<TextView>(R.id.contactSummary1).textSize, 0.5f)
        // The recreated screen starts its own pairing load, so the test waits for that too.
        TestHost.waitFor { pairing(recreated).isEnabled }
    }

    @Test
    fun pairingCodeWithMinutesNewCodeAndConnected() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val state = activity.findViewById<TextView>(R.id.sensorPairingState)
        TestHost.waitFor {
            // The label shows the current code together with 10 as its minutes figure.
            state.text.toString() == activity.getString(R.string.sensor_pairing_code_value, ServerAuthStore.sensorPairingCode(app), 10)
        }
        val code = ServerAuthStore.sensorPairingCode(app)

        // The QR dialog's "new code" asks the server for another one.
        activity.findViewById<Button>(R.id.buttonSensorPairingCode).performClick()
        // The QR dialog's neutral button asks for a new code, and the stored code changes when the
        // reply arrives.
        latestDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        TestHost.waitFor { ServerAuthStore.sensorPairingCode(app) != code }

        val controller = ApiClient.registerController()
        ApiClient.claimPairingCode(controller.controllerToken, ServerAuthStore.sensorPairingCode(app), "Мама")
        activity.findViewById<Button>(R.id.buttonSensorPairingCode).performClick()
        // After a controller claims the code, the same request learns that the sensor is paired.
        latestDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        TestHost.waitFor { state.text.toString() == activity.getString(R.string.sensor_pairing_connected) }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.buttonSensorPairingCode).visibility)
        // Being paired keeps the sensor registration stored.
        assertNotNull(ServerAuthStore.sensor(app))
    }
}

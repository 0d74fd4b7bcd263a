/*
 * Checks the sensor's main screen: the speed-dial buttons read from the speed_dial preferences,
 * the upgrade of older preference keys, the order in which the status strip reports problems and
 * the settings page each one opens, and the start-up sync with its pairing dialog. Each test seeds
 * preferences, permissions, app ops or network state, launches MainActivity through Robolectric,
 * and reads the outcome from views, started intents, toasts and dialogs. Only the last test saves
 * a role, so only it lets the start-up sync reach the server.
 */
package com.rennolia.senior

import android.Manifest
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Process
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each access asks the application for the preferences again instead of holding
     * one instance.
     */
    private val speedDial get() = app.getSharedPreferences("speed_dial", Context.MODE_PRIVATE)

    // Without a saved role the start sync does nothing, so the screen tests leave no request running.
    @Before
    fun setUp() {
        // The value is read and dropped; the line exists only for what accessing TestHost.server
        // does.
        TestHost.server
        TestHost.startFirebase()
    }

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun speedDialShowsTheSavedButtonsAndCalls() {
        // Two slots: the second has an empty phone, so it shows but cannot call, and slot 3 lies
        // beyond the count and stays hidden.
        speedDial.edit()
            .putInt("speed_dial_count", 2)
            .putString("speed_dial_1_label", "Анна").putString("speed_dial_1_phone", "+79001234567")
            .putString("speed_dial_2_label", "Пётр").putString("speed_dial_2_phone", "")
            .commit()
        val activity = launch()
        val first = activity.findViewById<Button>(R.id.buttonSpeedDial1)
        assertEquals("Анна", first.text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<Button>(R.id.buttonSpeedDial2).visibility)
        assertEquals(View.GONE, activity.findViewById<Button>(R.id.buttonSpeedDial3).visibility)

        activity.findViewById<Button>(R.id.buttonSpeedDial2).performClick()
        // With no number, the click shows a toast naming the slot's label instead of starting a
        // call.
        assertEquals(activity.getString(R.string.number_not_configured, "Пётр"), ShadowToast.getTextOfLatestToast())

        // The permission is granted before the click, so the screen starts ACTION_CALL with tel
        // data carrying the saved number.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        first.performClick()
        val call = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals("+79001234567", call.data?.schemeSpecificPart)
    }

    @Test
    fun legacyKeysMigrateOnce() {
        // Only the older keys are present: son fills slot 1 with the default label and its number,
        // doctor fills slot 3's phone, and the count becomes 3.
        speedDial.edit().putString("son", "+7111").putString("doctor", "+7333").commit()
        val activity = launch()
        assertEquals(activity.getString(R.string.default_dial_1), speedDial.getString("speed_dial_1_label", null))
        assertEquals("+7111", speedDial.getString("speed_dial_1_phone", null))
        assertEquals("+7333", speedDial.getString("speed_dial_3_phone", null))
        assertEquals(3, speedDial.getInt("speed_dial_count", 0))
    }

    @Test
    fun statusStripShowsTheFirstProblemAndItsFix() {
        val appOps = app.getSystemService(AppOpsManager::class.java)
        // Usage access is denied and the network has no capabilities, so two problems are present
        // at once.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val noInternet = ShadowNetworkCapabilities.newInstance()
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, noInternet)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val strip = activity.findViewById<TextView>(R.id.sensorStatusBottom)

        // Usage access comes before the missing internet.
        assertEquals(activity.getString(R.string.sensor_usage_missing_short), strip.text.toString())
        // Tapping the strip opens the settings page for the problem it currently shows.
        strip.performClick()
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        // Pausing and then resuming makes the screen check its state again, and the strip moves on
        // to the next problem.
        controller.pause().resume()
        assertEquals(activity.getString(R.string.sensor_no_internet), strip.text.toString())
        strip.performClick()
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        val online = ShadowNetworkCapabilities.newInstance()
        // Both INTERNET and VALIDATED are needed; once added, the strip moves on to the missing
        // notification permission.
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, online)
        controller.pause().resume()
        assertEquals(activity.getString(R.string.sensor_remote_alert_permission_missing), strip.text.toString())

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        controller.pause().resume()
        assertEquals(activity.getString(R.string.sensor_working_bottom), strip.text.toString())
        // With no problem left, the strip shows the working text and no longer takes taps.
        assertFalse(strip.isClickable)
    }

    @Test
    fun startSyncRegistersPostsStatusAndShowsThePairingCodeOnce() {
        AppRoleStore.set(app, AppRoleStore.ROLE_SENSOR)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val activity = launch()
        // Waits until the server holds a status for the registered device, which shows the start
        // sync both registered and posted status.
        TestHost.waitFor { ServerAuthStore.sensor(app)?.let { TestHost.server.deviceById(it.deviceId)?.status } != null }
        val code = ServerAuthStore.sensorPairingCode(app)
        // The pairing dialog appears after the sync and must show the stored code.
        TestHost.waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(TestHost.showsText(dialog.window!!.decorView, code))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Confirming the dialog sets the pairingIntroShown flag.
        TestHost.waitFor { ServerAuthStore.pairingIntroShown(app) }
        activity.finish()
    }
}

/*
 * Follows one remote alert through the sensor's side. pairSensorWithPush pairs this app's sensor
 * with a freshly registered controller and waits until the server holds the sensor's push token.
 * Each test sends an alert with the controller's token, calls TestHost.deliverPushes to hand the
 * queued pushes to the app, and then checks RemoteAlertPlayer, the notifications and the command
 * status the controller would read. The ringing ends in a different way in each test: through the
 * stop screen, through the controller's cancel, and at expiry.
 */
package com.rennolia.senior

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.widget.Button
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The sensor's side of a remote alert, with pushes handed over from the stand-in. */
@RunWith(RobolectricTestRunner::class)
class RemoteAlertTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = TestHost.server
    private lateinit var controllerToken: String
    private lateinit var deviceId: String

    @Before
    fun pairSensorWithPush() {
        AppRoleStore.set(app, AppRoleStore.ROLE_SENSOR)
        SensorServerSync.syncNow(app)
        deviceId = ServerAuthStore.sensor(app)!!.deviceId
        controllerToken = ApiClient.registerController().controllerToken
        ApiClient.claimPairingCode(controllerToken, ServerAuthStore.sensorPairingCode(app), "Мама")
        Robolectric.buildService(RemoteAlertMessagingService::class.java).create().get().onNewToken("fcm-$deviceId")
        TestHost.waitFor { server.deviceById(deviceId)!!.pushToken != null }
    }

    /**
     * Reads a command's state as the controller sees it.
     */
    private fun status(commandId: Long) = ApiClient.getRemoteAlertStatus(controllerToken, deviceId, commandId)

    @Test
    fun alertRingsAndTheStopScreenStopsIt() {
        val command = ApiClient.sendRemoteAlert(controllerToken, deviceId)
        TestHost.deliverPushes()
        // activeCommandId holds the id of the ringing command; 0 means nothing is ringing, which
        // the stop checks below rely on.
        assertEquals(command.commandId, RemoteAlertPlayer.activeCommandId)
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertNotNull(notification.fullScreenIntent)
        TestHost.waitFor { status(command.commandId).state == "playing" }
        // Once playing, the status also carries the time the sensor acknowledged the alert.
        assertNotNull(status(command.commandId).acknowledgedAtMs)

        val stopScreen = Robolectric.buildActivity(
            RemoteAlertStopActivity::class.java,
            Intent(app, RemoteAlertStopActivity::class.java).putExtra(RemoteAlertStopActivity.EXTRA_COMMAND_ID, command.commandId),
        ).setup().get()
        stopScreen.findViewById<Button>(R.id.buttonStopRemoteAlert).performClick()
        // The stop button finishes the screen at once; the server update follows asynchronously.
        assertTrue(stopScreen.isFinishing)
        TestHost.waitFor { status(command.commandId).state == "stopped" }
        // A stop from the sensor's own screen is reported with the reason user, and the
        // notification is removed.
        assertEquals("user", status(command.commandId).stopReason)
        assertEquals(0L, RemoteAlertPlayer.activeCommandId)
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }

    @Test
    fun theControllersCancelStopsTheRinging() {
        val cancelled = ApiClient.sendRemoteAlert(controllerToken, deviceId)
        TestHost.deliverPushes()
        TestHost.waitFor { status(cancelled.commandId).state == "playing" }
        // The controller's stop only asks: the state is stop_requested until the sensor receives
        // the next push.
        assertEquals("stop_requested", ApiClient.stopRemoteAlert(controllerToken, deviceId, cancelled.commandId).state)
        TestHost.deliverPushes()
        assertEquals(0L, RemoteAlertPlayer.activeCommandId)
        TestHost.waitFor { status(cancelled.commandId).stopReason == "controller" }
        // The cancelled id is also remembered locally in RemoteAlertCancellationStore.
        assertTrue(RemoteAlertCancellationStore.isCancelled(app, cancelled.commandId))
    }

    @Test
    fun theAlertStopsAtItsExpiry() {
        val expiring = ApiClient.sendRemoteAlert(controllerToken, deviceId)
        TestHost.deliverPushes()
        assertEquals(expiring.commandId, RemoteAlertPlayer.activeCommandId)
        // Advances the main looper by 61 seconds, so any stop timer due within that span runs; the
        // player clears and the server records timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertEquals(0L, RemoteAlertPlayer.activeCommandId)
        TestHost.waitFor { status(expiring.commandId).stopReason == "timeout" }
    }
}

/*
 * Exercises SensorServerSync and PushRegistration from the sensor's side against TestHost.server.
 * It covers registration on the first sync, applying a controller's config only when its version
 * is newer, learning of a pairing through a code request, registering again after the server
 * deletes the device, and uploading the push token once per device. The role is set to sensor
 * before each test, and claimThisSensor plays the controller so a test can pair, change the config
 * or delete the device. Results come from the sync result flags, ServerAuthStore, the speed_dial
 * and push_registration preferences, and the server's device records.
 */
package com.rennolia.senior

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The sensor's side of the server and its push registration, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class SensorServerSyncTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = TestHost.server

    @Before
    fun setUp() = AppRoleStore.set(app, AppRoleStore.ROLE_SENSOR)

    /** Plays the relative's phone: registers a controller and claims this sensor's code. */
    private fun claimThisSensor(): String {
        val controller = ApiClient.registerController()
        ApiClient.claimPairingCode(controller.controllerToken, ServerAuthStore.sensorPairingCode(app), "Мама")
        // The token is returned because later calls that change or delete the device need it.
        return controller.controllerToken
    }

    @Test
    fun syncAppliesOnlyANewerConfig() {
        val first = SensorServerSync.syncNow(app)
        // The first sync registers the sensor; there is no config yet, so nothing is applied, and
        // the returned code is the one stored.
        assertTrue(first.newlyRegistered)
        assertFalse(first.configApplied)
        val deviceId = ServerAuthStore.sensor(app)!!.deviceId
        assertEquals(first.pairingCode, ServerAuthStore.sensorPairingCode(app))

        val controllerToken = claimThisSensor()
        val contacts = listOf(ApiContact("Ира", "+7101"), ApiContact("Олег", "+7102"), ApiContact("Врач", ""), ApiContact("Контакт 4", ""))
        // The server numbers the first stored config version 1, and the sync below applies it
        // because the sensor has not applied any version yet.
        assertEquals(1L, ApiClient.updateControllerConfig(controllerToken, deviceId, 2, contacts))

        assertTrue(SensorServerSync.syncNow(app).configApplied)
        val speedDial = app.getSharedPreferences("speed_dial", Context.MODE_PRIVATE)
        assertEquals(2, speedDial.getInt("speed_dial_count", 0))
        assertEquals("Олег", speedDial.getString("speed_dial_2_label", null))
        assertEquals("+7102", speedDial.getString("speed_dial_2_phone", null))
        // The sync also posted the sensor's status to its server record.
        assertNotEquals(null, server.deviceById(deviceId)!!.status)

        // The same version again is not applied over local edits.
        speedDial.edit().putString("speed_dial_2_label", "Олежка").commit()
        assertFalse(SensorServerSync.syncNow(app).configApplied)
        assertEquals("Олежка", speedDial.getString("speed_dial_2_label", null))
    }

    @Test
    fun aClaimedSensorLearnsItIsPairedWhenItAsksForANewCode() {
        // Without a forced new code, an unclaimed sensor reports that it is not paired.
        val before = SensorServerSync.pairingState(app, forceNewCode = false)
        assertFalse(before.paired)
        val renewed = SensorServerSync.pairingState(app, forceNewCode = true)
        assertNotEquals(null, renewed.code)
        claimThisSensor()

        // Once the sensor is claimed, asking for a new code returns paired and no code, and the
        // paired flag is saved locally.
        val after = SensorServerSync.pairingState(app, forceNewCode = true)
        assertTrue(after.paired)
        assertNull(after.code)
        assertTrue(ServerAuthStore.isSensorPaired(app))
    }

    @Test
    fun aTokenTheServerNoLongerKnowsRegistersAgain() {
        SensorServerSync.syncNow(app)
        val oldId = ServerAuthStore.sensor(app)!!.deviceId
        // The controller deletes the device, so the sensor's stored token no longer matches any
        // server record.
        ApiClient.deleteControllerDevice(claimThisSensor(), oldId)

        val result = SensorServerSync.syncNow(app)
        // The sync registers again under a new id instead of failing.
        assertTrue(result.newlyRegistered)
        val newId = ServerAuthStore.sensor(app)!!.deviceId
        assertNotEquals(oldId, newId)
        assertNull(server.deviceById(oldId))
        assertNotEquals(null, server.deviceById(newId)!!.status)
    }

    @Test
    fun pushTokenIsUploadedOncePerDeviceAndAgainAfterTheRegistrationIsCleared() {
        SensorServerSync.syncNow(app)
        val device = server.deviceById(ServerAuthStore.sensor(app)!!.deviceId)!!
        val service = org.robolectric.Robolectric.buildService(RemoteAlertMessagingService::class.java).create().get()
        service.onNewToken("fcm-token-1")
        val uploaded = app.getSharedPreferences("push_registration", Context.MODE_PRIVATE)
        // The upload runs asynchronously, and success is recorded in the push_registration
        // preferences under uploaded_fcm_token.
        TestHost.waitFor { uploaded.getString("uploaded_fcm_token", null) == "fcm-token-1" }
        assertEquals("fcm-token-1", device.pushToken)

        // The same device and token pair is not sent twice.
        device.pushToken = null
        PushRegistration.uploadIfPossible(app)
        assertNull(device.pushToken)

        // After the registration was cleared, the next sync registers anew and uploads the token.
        ServerAuthStore.clearSensorRegistration(app)
        SensorServerSync.syncNow(app)
        // The new device record gets the same token, so the sync uploads it for the new
        // registration.
        assertEquals("fcm-token-1", server.deviceById(ServerAuthStore.sensor(app)!!.deviceId)!!.pushToken)
    }
}

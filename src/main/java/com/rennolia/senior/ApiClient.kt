/*
 * Wraps the server's JSON HTTP API for two roles: a controller that registers, lists, configures,
 * renames, deletes and alerts its sensors, and a sensor that registers, renews its pairing code,
 * reports status, reads its config and answers remote alerts. Each public method builds an
 * optional JSON body and sends it through request, with the caller's controller or device token as
 * a bearer header. It then maps the reply into the Api* types, and parseConfig and
 * parseRemoteAlertStatus serve every reply that shares their shape. The object keeps no state
 * between calls, and each call blocks until the server replies or a timeout ends it.
 */
package com.rennolia.senior

import java.io.IOException
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONObject

object ApiClient {
    /**
     * Used for every request unless the senior.api.url system property is set.
     */
    const val BASE_URL = "https://api.senior-signal.example"
    /**
     * Milliseconds: 10 s to open the connection, and up to 15 s for each read of the reply.
     */
    private const val CONNECT_TIMEOUT_MS = 10_000
    private const val READ_TIMEOUT_MS = 15_000

    /**
     * Sends no token and no body, and the returned controller token must be kept by the caller
     * because every /v1/controller call needs it.
     */
    fun registerController(): ApiControllerRegistration {
        val json = request("POST", "/v1/controller/register")
        return ApiControllerRegistration(
            controllerId = json.getString("controller_id"),
            controllerToken = json.getString("controller_token"),
            subscriptionTier = json.getInt("subscription_tier"),
            deviceLimit = json.getInt("device_limit"),
        )
    }

    fun registerSensor(displayName: String): ApiSensorRegistration {
        val body = JSONObject().put("display_name", displayName)
        // Also sent without a token; the returned device token authorizes every /v1/device call,
        // and the pairing code is what a controller hands to claimPairingCode before
        // pairingExpiresAtMs.
        val json = request("POST", "/v1/pairing/device", body = body)
        return ApiSensorRegistration(
            deviceId = json.getString("device_id"),
            deviceToken = json.getString("device_token"),
            pairingCode = json.getString("pairing_code"),
            pairingExpiresAtMs = json.getLong("pairing_expires_at_ms"),
        )
    }

    fun refreshSensorPairingCode(deviceToken: String): ApiPairingInfo {
        // Authenticated by the device token, so a sensor can get a fresh code after the one from
        // registerSensor has expired.
        val json = request("POST", "/v1/device/pairing-code", token = deviceToken)
        return ApiPairingInfo(
            pairingCode = json.getString("pairing_code"),
            pairingExpiresAtMs = json.getLong("pairing_expires_at_ms"),
        )
    }

    fun claimPairingCode(
        controllerToken: String,
        code: String,
        displayName: String,
    ): Pair<String, String> {
        val body = JSONObject()
            .put("pairing_code", code)
            .put("display_name", displayName.trim())
        val json = request("POST", "/v1/pairing/claim", token = controllerToken, body = body)
        // If the reply has no display_name key, the name the caller passed in is returned,
        // untrimmed.
        return json.getString("device_id") to json.optString("display_name", displayName)
    }

    fun postSensorStatus(
        deviceToken: String,
        batteryPercent: Int?,
        lastActivityMs: Long?,
        checkedAtMs: Long,
    ) {
        // Unknown battery or activity values go out as explicit JSON null, so both keys are always
        // present in the body.
        val body = JSONObject()
            .put("battery_percent", batteryPercent ?: JSONObject.NULL)
            .put("last_activity_ms", lastActivityMs ?: JSONObject.NULL)
            .put("checked_at_ms", checkedAtMs)
        request("POST", "/v1/device/status", token = deviceToken, body = body)
    }

    fun getSensorConfig(deviceToken: String): ApiDeviceConfig {
        return parseConfig(request("GET", "/v1/device/config", token = deviceToken))
    }

    fun getControllerDevices(controllerToken: String): Triple<Int, Int, List<ApiDeviceSummary>> {
        val json = request("GET", "/v1/controller/devices", token = controllerToken)
        val devicesJson = json.getJSONArray("devices")
        val devices = buildList(devicesJson.length()) {
            for (index in 0 until devicesJson.length()) {
                val item = devicesJson.getJSONObject(index)
                // A device without display_name gets a fixed default name, and each nullable field
                // becomes null when its key is missing or holds JSON null.
                add(
                    ApiDeviceSummary(
                        deviceId = item.getString("id"),
                        displayName = item.optString("display_name", "ДАТЧИК"),
                        status = ApiDeviceStatus(
                            batteryPercent = item.nullableInt("battery_percent"),
                            lastActivityMs = item.nullableLong("last_activity_ms"),
                            checkedAtMs = item.nullableLong("checked_at_ms"),
                            updatedAtMs = item.nullableLong("updated_at_ms"),
                        ),
                        configVersion = item.nullableLong("config_version"),
                    ),
                )
            }
        }
        // The Triple is ordered as subscription tier, device limit, then the device list.
        return Triple(json.getInt("subscription_tier"), json.getInt("device_limit"), devices)
    }

    fun getControllerDevice(controllerToken: String, deviceId: String): ApiDeviceDetail {
        val json = request("GET", "/v1/controller/devices/$deviceId", token = controllerToken)
        return ApiDeviceDetail(
            deviceId = json.getString("device_id"),
            displayName = json.optString("display_name", "ДАТЧИК"),
            status = if (json.isNull("status")) null else json.getJSONObject("status").let {
                ApiDeviceStatus(
                    batteryPercent = it.nullableInt("battery_percent"),
                    lastActivityMs = it.nullableLong("last_activity_ms"),
                    checkedAtMs = it.nullableLong("checked_at_ms"),
                    updatedAtMs = it.nullableLong("updated_at_ms"),
                )
            },
            config = if (json.isNull("config")) null else parseConfig(json.getJSONObject("config")),
            latestAlert = if (json.isNull("latest_alert")) null
            else parseRemoteAlertStatus(json.getJSONObject("latest_alert")),
        )
    }

    fun updateDeviceName(controllerToken: String, deviceId: String, displayName: String): String {
        // The name is trimmed before sending, and the server's stored name is returned, so callers
        // should show that value.
        val body = JSONObject().put("display_name", displayName.trim())
        val json = request("PUT", "/v1/controller/devices/$deviceId/name", token = controllerToken, body = body)
        return json.getString("display_name")
    }

    fun deleteControllerDevice(controllerToken: String, deviceId: String) {
        request("DELETE", "/v1/controller/devices/$deviceId", token = controllerToken)
    }

    fun sendRemoteAlert(controllerToken: String, deviceId: String): ApiRemoteAlertCommand {
        // The returned commandId is what getRemoteAlertStatus and stopRemoteAlert need to track or
        // end this alert.
        val json = request("POST", "/v1/controller/devices/$deviceId/alert", token = controllerToken)
        return ApiRemoteAlertCommand(
            commandId = json.getLong("command_id"),
            createdAtMs = json.getLong("created_at_ms"),
            expiresAtMs = json.getLong("expires_at_ms"),
        )
    }

    fun getRemoteAlertStatus(
        controllerToken: String,
        deviceId: String,
        commandId: Long,
    ): ApiRemoteAlertStatus {
        val json = request("GET", "/v1/controller/devices/$deviceId/alert/$commandId", token = controllerToken)
        return parseRemoteAlertStatus(json)
    }

    fun stopRemoteAlert(
        controllerToken: String,
        deviceId: String,
        commandId: Long,
    ): ApiRemoteAlertStatus {
        val json = request("POST", "/v1/controller/devices/$deviceId/alert/$commandId/stop", token = controllerToken)
        return parseRemoteAlertStatus(json)
    }

    fun registerSensorPush(deviceToken: String, fcmToken: String) {
        // The push token goes under the key "token", tied to the sensor identified by the bearer
        // token.
        request("PUT", "/v1/device/push-registration", token = deviceToken,
            body = JSONObject().put("token", fcmToken))
    }

    fun acknowledgeRemoteAlert(deviceToken: String, commandId: Long) {
        request("POST", "/v1/device/alert/$commandId/ack", token = deviceToken)
    }

    fun reportRemoteAlertEvent(
        deviceToken: String,
        commandId: Long,
        event: String,
        reason: String? = null,
    ) {
        val body = JSONObject().put("event", event)
        // A null, empty or whitespace-only reason leaves the key out of the body entirely.
        if (!reason.isNullOrBlank()) body.put("reason", reason)
        request("POST", "/v1/device/alert/$commandId/event", token = deviceToken, body = body)
    }

    fun updateControllerConfig(
        controllerToken: String,
        deviceId: String,
        buttonCount: Int,
        contacts: List<ApiContact>,
    ): Long {
        // Throws IllegalArgumentException unless there are exactly four contacts, the same four
        // slots parseConfig always returns.
        require(contacts.size == 4)
        val contactsJson = JSONArray()
        contacts.forEach { contact ->
            contactsJson.put(
                JSONObject()
                    .put("name", contact.name)
                    .put("phone", contact.phone),
            )
        }
        // The button count is clamped, so 0 is sent as 1 and 6 as 4; the returned value is the
        // config version the server assigns.
        val body = JSONObject()
            .put("button_count", buttonCount.coerceIn(1, 4))
            .put("contacts", contactsJson)
        val json = request("PUT", "/v1/controller/devices/$deviceId/config", token = controllerToken, body = body)
        return json.getLong("version")
    }

    /**
     * stop_reason and failure_code become null when missing or JSON null, and a reply with no
     * state is read as "sent".
     */
    private fun parseRemoteAlertStatus(json: JSONObject): ApiRemoteAlertStatus =
        ApiRemoteAlertStatus(
            commandId = json.getLong("command_id"),
            createdAtMs = json.getLong("created_at_ms"),
            expiresAtMs = json.getLong("expires_at_ms"),
            sentAtMs = json.nullableLong("fcm_sent_at_ms"),
            acknowledgedAtMs = json.nullableLong("acknowledged_at_ms"),
            receivedAtMs = json.nullableLong("received_at_ms"),
            playingAtMs = json.nullableLong("playing_at_ms"),
            stoppedAtMs = json.nullableLong("stopped_at_ms"),
            stopReason = if (json.isNull("stop_reason")) null else json.optString("stop_reason"),
            failedAtMs = json.nullableLong("failed_at_ms"),
            failureCode = if (json.isNull("failure_code")) null else json.optString("failure_code"),
            cancelRequestedAtMs = json.nullableLong("cancel_requested_at_ms"),
            cancelSentAtMs = json.nullableLong("cancel_fcm_sent_at_ms"),
            state = json.optString("state", "sent"),
        )

    /**
     * A contact with no name gets a numbered default from its position, so the third one ends in
     * 3; a contact with no phone gets an empty string.
     */
    private fun parseConfig(json: JSONObject): ApiDeviceConfig {
        val contactsJson = json.getJSONArray("contacts")
        val contacts = buildList(contactsJson.length()) {
            for (index in 0 until contactsJson.length()) {
                val contact = contactsJson.getJSONObject(index)
                add(
                    ApiContact(
                        name = contact.optString("name", "Контакт ${index + 1}"),
                        phone = contact.optString("phone", ""),
                    ),
                )
            }
        }.toMutableList()
        // Always expose exactly four contact slots.
        while (contacts.size < 4) {
            // With two contacts from the server, this adds slots numbered 3 and 4, each with an
            // empty phone.
            contacts.add(ApiContact("Контакт ${contacts.size + 1}", ""))
        }
        // take(4) drops any contacts past the fourth, button_count is clamped to 1..4, and a
        // missing updated_at_ms becomes 0.
        return ApiDeviceConfig(
            version = json.getLong("version"),
            buttonCount = json.getInt("button_count").coerceIn(1, 4),
            contacts = contacts.take(4),
            updatedAtMs = json.optLong("updated_at_ms", 0L),
        )
    }

    private fun request(
        method: String,
        path: String,
        token: String? = null,
        body: JSONObject? = null,
    ): JSONObject {
        // The system property senior.api.url, when set, points the app at another server, such as
        // the local stand-in. The cast holds because the API URL is https.
        val baseUrl = System.getProperty("senior.api.url", BASE_URL)
        // Plain concatenation, so BASE_URL has no trailing slash and every path starts with one.
        val connection = (URL("$baseUrl$path").openConnection() as HttpsURLConnection).apply {
            requestMethod = method
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
            // Turns off caching, so repeated GETs such as status polling always reach the server.
            useCaches = false
            doInput = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "RodnyeRyadom-Android/v024")
            // Registration calls pass no token, so no Authorization header is sent for them.
            if (!token.isNullOrBlank()) setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                // Output is enabled only when there is a body, so GET, DELETE and body-less POSTs
                // never open an output stream.
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }

        try {
            if (body != null) {
                // The body must be fully written and closed before responseCode is read, because
                // reading it completes the exchange.
                connection.outputStream.bufferedWriter(Charsets.UTF_8).use { it.write(body.toString()) }
            }
            val status = connection.responseCode
            // errorStream can be null, for example when an error reply has no body; orEmpty then
            // yields an empty string.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val responseText = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // An empty reply, such as from a DELETE, becomes an empty object, so methods with
            // nothing to read still succeed.
            val response = if (responseText.isBlank()) JSONObject() else JSONObject(responseText)
            if (status !in 200..299) {
                // A 404 with {"detail":"not_found"} throws ApiException(404, "not_found"), and a
                // 500 with no body throws ApiException(500, "http_500").
                throw ApiException(status, response.optString("detail", "http_${status}"))
            }
            return response
        } catch (error: ApiException) {
            // Listed before the IOException clause, so an ApiException is rethrown unchanged and
            // never wrapped.
            throw error
        } catch (error: IOException) {
            // Timeouts, DNS errors and broken connections reach callers as ApiNetworkException,
            // with the original error attached.
            throw ApiNetworkException(error)
        } finally {
            // Runs on success and on failure, so each call releases its connection.
            connection.disconnect()
        }
    }

    /**
     * Gives null both for a missing key and for JSON null, so optional server fields can be left
     * out or sent as null.
     */
    private fun JSONObject.nullableLong(key: String): Long? =
        if (!has(key) || isNull(key)) null else getLong(key)

    private fun JSONObject.nullableInt(key: String): Int? =
        if (!has(key) || isNull(key)) null else getInt(key)
}

/*
 * Stand-in for the app's API server, which can't be had here: a small in-memory HTTPS server on
 * localhost (JDK com.sun.net.httpserver, the self-signed certificate in stubs/localhost.p12),
 * written from ApiClient's calls. It registers controllers and sensors, hands out pairing codes,
 * checks tokens, claims, the device limit, stores statuses and configs, and runs alert commands
 * whose state follows what the sensor reports. There is no billing: every controller is unpaid.
 * The push service is not rebuilt either: each push the server would send is kept in [pushes],
 * from where a run or a test hands it to the app's messaging service, as FCM would.
 */
package com.rennolia.senior.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class ApiStandIn private constructor() {
    class Controller(val id: String, val token: String) {
        val failedClaims = mutableListOf<Long>()
    }

    class Config(val version: Long, val buttonCount: Int, val contacts: JSONArray, val updatedAtMs: Long)

    class Device(val id: String, val token: String, var name: String) {
        var controllerId: String? = null
        var code: String? = null
        var codeExpiresAtMs = 0L
        var status: JSONObject? = null
        var config: Config? = null
        var pushToken: String? = null
        val alerts = mutableListOf<Alert>()
    }

    class Alert(val id: Long, val createdAtMs: Long, val expiresAtMs: Long) {
        var sentAtMs: Long? = null
        var acknowledgedAtMs: Long? = null
        var receivedAtMs: Long? = null
        var playingAtMs: Long? = null
        var stoppedAtMs: Long? = null
        var stopReason: String? = null
        var failedAtMs: Long? = null
        var failureCode: String? = null
        var cancelRequestedAtMs: Long? = null
        var cancelSentAtMs: Long? = null

        fun state(now: Long): String = when {
            stoppedAtMs != null -> "stopped"
            failedAtMs != null -> "failed"
            cancelRequestedAtMs != null -> "stop_requested"
            acknowledgedAtMs == null && receivedAtMs == null && now > expiresAtMs -> "not_delivered"
            playingAtMs != null -> "playing"
            acknowledgedAtMs != null || receivedAtMs != null -> "delivered"
            sentAtMs != null -> "sent"
            else -> "queued"
        }

        fun active(now: Long) = state(now) in setOf("queued", "sent", "delivered", "playing", "stop_requested")
    }

    /** A push as FCM would deliver it: the device's push token and the data payload. */
    data class Push(val token: String, val data: Map<String, String>)

    private class Failure(val status: Int, val detail: String) : Exception(detail)

    private val random = SecureRandom()
    private val controllers = mutableMapOf<String, Controller>()
    private val devices = linkedMapOf<String, Device>()
    private var nextCommandId = 1L
    private val pushes = mutableListOf<Push>()
    val baseUrl: String

    init {
        val keystorePath = System.getProperty("javax.net.ssl.trustStore", "stubs/localhost.p12")
        val password = System.getProperty("javax.net.ssl.trustStorePassword", "standin").toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12").apply {
            FileInputStream(keystorePath).use { load(it, password) }
        }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }
        val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.executor = Executors.newFixedThreadPool(4)
        server.createContext("/") { exchange -> handle(exchange) }
        server.start()
        baseUrl = "https://localhost:${server.address.port}"
    }

    /** Takes the pushes sent so far, oldest first. */
    fun takePushes(): List<Push> = synchronized(this) { pushes.toList().also { pushes.clear() } }

    fun deviceById(id: String): Device? = synchronized(this) { devices[id] }

    private fun handle(exchange: HttpExchange) {
        val (status, body) = try {
            val text = exchange.requestBody.bufferedReader(Charsets.UTF_8).readText()
            val request = if (text.isBlank()) JSONObject() else JSONObject(text)
            val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            200 to synchronized(this) {
                route(exchange.requestMethod, exchange.requestURI.path.trim('/').split('/'), token, request)
            }
        } catch (failure: Failure) {
            failure.status to JSONObject().put("detail", failure.detail)
        }
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: List<String>, token: String?, body: JSONObject): JSONObject {
        val now = System.currentTimeMillis()
        val route = "$method " + path.drop(1).joinToString("/") { if (it.all(Char::isDigit) || it.startsWith("dev_")) "*" else it }
        return when (route) {
            "POST controller/register" -> registerController()
            "POST pairing/device" -> registerDevice(body.optString("display_name", "ДАТЧИК"), now)
            "POST device/pairing-code" -> newPairingCode(device(token), now)
            "POST pairing/claim" -> claim(controller(token), body, now)
            "POST device/status" -> {
                device(token).status = JSONObject()
                    .put("battery_percent", body.opt("battery_percent") ?: JSONObject.NULL)
                    .put("last_activity_ms", body.opt("last_activity_ms") ?: JSONObject.NULL)
                    .put("checked_at_ms", body.opt("checked_at_ms") ?: JSONObject.NULL)
                    .put("updated_at_ms", now)
                JSONObject()
            }
            "GET device/config" -> configJson(device(token).config ?: Config(0L, 3, JSONArray(), 0L))
            "PUT device/push-registration" -> {
                device(token).pushToken = body.getString("token")
                JSONObject()
            }
            "POST device/alert/*/ack" -> {
                alertOf(device(token), path[3]).acknowledgedAtMs = now
                JSONObject()
            }
            "POST device/alert/*/event" -> deviceEvent(alertOf(device(token), path[3]), body, now)
            "GET controller/devices" -> {
                val controller = controller(token)
                val list = JSONArray()
                devices.values.filter { it.controllerId == controller.id }.forEach { device ->
                    val status = device.status ?: JSONObject()
                    list.put(
                        JSONObject()
                            .put("id", device.id)
                            .put("display_name", device.name)
                            .put("battery_percent", status.opt("battery_percent") ?: JSONObject.NULL)
                            .put("last_activity_ms", status.opt("last_activity_ms") ?: JSONObject.NULL)
                            .put("checked_at_ms", status.opt("checked_at_ms") ?: JSONObject.NULL)
                            .put("updated_at_ms", status.opt("updated_at_ms") ?: JSONObject.NULL)
                            .put("config_version", device.config?.version ?: JSONObject.NULL),
                    )
                }
                JSONObject().put("subscription_tier", 0).put("device_limit", UNPAID_DEVICE_LIMIT).put("devices", list)
            }
            "GET controller/devices/*" -> {
                val device = owned(controller(token), path[3])
                JSONObject()
                    .put("device_id", device.id)
                    .put("display_name", device.name)
                    .put("status", device.status ?: JSONObject.NULL)
                    .put("config", device.config?.let { configJson(it) } ?: JSONObject.NULL)
                    .put("latest_alert", device.alerts.lastOrNull()?.let { alertJson(it, now) } ?: JSONObject.NULL)
            }
            "PUT controller/devices/*/name" -> {
                val device = owned(controller(token), path[3])
                device.name = body.getString("display_name").trim()
                JSONObject().put("display_name", device.name)
            }
            "DELETE controller/devices/*" -> {
                devices.remove(owned(controller(token), path[3]).id)
                JSONObject()
            }
            "PUT controller/devices/*/config" -> {
                val device = owned(controller(token), path[3])
                val version = (device.config?.version ?: 0L) + 1L
                device.config = Config(version, body.getInt("button_count"), body.getJSONArray("contacts"), now)
                JSONObject().put("version", version)
            }
            "POST controller/devices/*/alert" -> sendAlert(owned(controller(token), path[3]), now)
            "GET controller/devices/*/alert/*" ->
                alertJson(alertOf(owned(controller(token), path[3]), path[5]), now)
            "POST controller/devices/*/alert/*/stop" -> {
                val device = owned(controller(token), path[3])
                val alert = alertOf(device, path[5])
                if (alert.active(now) && alert.cancelRequestedAtMs == null) {
                    alert.cancelRequestedAtMs = now
                    push(device, alert, "remote_alert_cancel", now)?.let { alert.cancelSentAtMs = it }
                }
                alertJson(alert, now)
            }
            else -> throw Failure(404, "not_found")
        }
    }

    private fun registerController(): JSONObject {
        val controller = Controller("ctl_" + UUID.randomUUID(), UUID.randomUUID().toString())
        controllers[controller.token] = controller
        return JSONObject()
            .put("controller_id", controller.id)
            .put("controller_token", controller.token)
            .put("subscription_tier", 0)
            .put("device_limit", UNPAID_DEVICE_LIMIT)
    }

    private fun registerDevice(name: String, now: Long): JSONObject {
        val device = Device("dev_" + UUID.randomUUID(), UUID.randomUUID().toString(), name)
        devices[device.id] = device
        return newPairingCode(device, now)
            .put("device_id", device.id)
            .put("device_token", device.token)
    }

    private fun newPairingCode(device: Device, now: Long): JSONObject {
        if (device.controllerId != null) throw Failure(409, "device_already_paired")
        val live = devices.values.filter { it.codeExpiresAtMs > now }.mapNotNull { it.code }.toSet()
        var code: String
        do {
            code = "%06d".format(random.nextInt(1_000_000))
        } while (code in live)
        device.code = code
        device.codeExpiresAtMs = now + PAIRING_TTL_MS
        return JSONObject().put("pairing_code", code).put("pairing_expires_at_ms", device.codeExpiresAtMs)
    }

    private fun claim(controller: Controller, body: JSONObject, now: Long): JSONObject {
        controller.failedClaims.removeAll { now - it > RATE_WINDOW_MS }
        if (controller.failedClaims.size >= MAX_FAILED_CLAIMS) throw Failure(429, "pairing_rate_limited")
        val code = body.optString("pairing_code")
        val device = devices.values.firstOrNull { it.code == code }
        val failure = when {
            device == null -> Failure(404, "pairing_code_not_found")
            device.controllerId != null -> Failure(409, "pairing_code_already_used")
            device.codeExpiresAtMs < now -> Failure(410, "pairing_code_expired")
            devices.values.count { it.controllerId == controller.id } >= UNPAID_DEVICE_LIMIT ->
                Failure(403, "device_limit_reached")
            else -> null
        }
        if (failure != null) {
            if (failure.status != 403) controller.failedClaims.add(now)
            throw failure
        }
        device!!.controllerId = controller.id
        device.name = body.optString("display_name", device.name).ifBlank { device.name }
        return JSONObject().put("device_id", device.id).put("display_name", device.name)
    }

    private fun sendAlert(device: Device, now: Long): JSONObject {
        if (device.pushToken == null) throw Failure(409, "push_not_registered")
        val last = device.alerts.lastOrNull()
        if (last != null && now - last.createdAtMs < ALERT_COOLDOWN_MS) throw Failure(429, "alert_rate_limited")
        if (last != null && last.active(now)) {
            last.stoppedAtMs = now
            last.stopReason = "replaced"
        }
        val alert = Alert(nextCommandId++, now, now + ALERT_TTL_MS)
        device.alerts.add(alert)
        alert.sentAtMs = push(device, alert, "remote_alert", now)
        return JSONObject()
            .put("command_id", alert.id)
            .put("created_at_ms", alert.createdAtMs)
            .put("expires_at_ms", alert.expiresAtMs)
    }

    /** Keeps the push that FCM would deliver; returns when it was sent, or null without a token. */
    private fun push(device: Device, alert: Alert, type: String, now: Long): Long? {
        val token = device.pushToken ?: return null
        val data = mutableMapOf("type" to type, "command_id" to alert.id.toString())
        if (type == "remote_alert") data["expires_at_ms"] = alert.expiresAtMs.toString()
        pushes.add(Push(token, data))
        return now
    }

    private fun deviceEvent(alert: Alert, body: JSONObject, now: Long): JSONObject {
        val reason = body.optString("reason").ifBlank { null }
        when (body.getString("event")) {
            "received" -> alert.receivedAtMs = alert.receivedAtMs ?: now
            "playing" -> alert.playingAtMs = alert.playingAtMs ?: now
            "stopped" -> if (alert.stoppedAtMs == null) {
                alert.stoppedAtMs = now
                alert.stopReason = reason
            }
            "failed" -> {
                alert.failedAtMs = now
                alert.failureCode = reason
            }
            else -> throw Failure(400, "unknown_event")
        }
        return JSONObject()
    }

    private fun configJson(config: Config) = JSONObject()
        .put("version", config.version)
        .put("button_count", config.buttonCount)
        .put("contacts", config.contacts)
        .put("updated_at_ms", config.updatedAtMs)

    private fun alertJson(alert: Alert, now: Long) = JSONObject()
        .put("command_id", alert.id)
        .put("created_at_ms", alert.createdAtMs)
        .put("expires_at_ms", alert.expiresAtMs)
        .put("fcm_sent_at_ms", alert.sentAtMs ?: JSONObject.NULL)
        .put("acknowledged_at_ms", alert.acknowledgedAtMs ?: JSONObject.NULL)
        .put("received_at_ms", alert.receivedAtMs ?: JSONObject.NULL)
        .put("playing_at_ms", alert.playingAtMs ?: JSONObject.NULL)
        .put("stopped_at_ms", alert.stoppedAtMs ?: JSONObject.NULL)
        .put("stop_reason", alert.stopReason ?: JSONObject.NULL)
        .put("failed_at_ms", alert.failedAtMs ?: JSONObject.NULL)
        .put("failure_code", alert.failureCode ?: JSONObject.NULL)
        .put("cancel_requested_at_ms", alert.cancelRequestedAtMs ?: JSONObject.NULL)
        .put("cancel_fcm_sent_at_ms", alert.cancelSentAtMs ?: JSONObject.NULL)
        .put("state", alert.state(now))

    private fun device(token: String?): Device =
        devices.values.firstOrNull { it.token == token } ?: throw Failure(401, "invalid_device_token")

    private fun controller(token: String?): Controller =
        controllers[token] ?: throw Failure(401, "invalid_controller_token")

    private fun owned(controller: Controller, deviceId: String): Device =
        devices[deviceId]?.takeIf { it.controllerId == controller.id } ?: throw Failure(404, "device_not_found")

    private fun alertOf(device: Device, commandId: String): Alert =
        device.alerts.firstOrNull { it.id.toString() == commandId } ?: throw Failure(404, "alert_not_found")

    companion object {
        const val UNPAID_DEVICE_LIMIT = 2
        const val PAIRING_TTL_MS = 10 * 60_000L
        const val ALERT_TTL_MS = 60_000L
        const val ALERT_COOLDOWN_MS = 5_000L
        private const val MAX_FAILED_CLAIMS = 5
        private const val RATE_WINDOW_MS = 10 * 60_000L
        private var running: ApiStandIn? = null

        /** Starts the stand-in once and points the app's ApiClient at it. */
        @Synchronized
        fun start(): ApiStandIn = running ?: ApiStandIn().also {
            running = it
            System.setProperty("senior.api.url", it.baseUrl)
        }
    }
}

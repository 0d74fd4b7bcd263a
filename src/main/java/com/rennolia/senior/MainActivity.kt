/*
 * Shows a senior-facing home screen with up to four speed-dial buttons whose labels, numbers and
 * visible count come from a private preferences file, plus a bottom strip that summarizes sensor
 * health and offers a fix when tapped. onCreate migrates old preference keys, then styles, binds
 * and fills the buttons, starts the background service, scheduling and push registration, offers
 * the notification prompt and launches a server sync on a worker thread. The sync may refresh the
 * buttons and show a one-time pairing dialog with a QR code. A dial tap calls directly when
 * CALL_PHONE is held; otherwise the number waits in pendingPhoneForCall until the permission
 * result either calls it or opens the dialer. refreshSensorStatus stores the chosen state in
 * currentSensorState, which the strip's click handler reads later.
 */
package com.rennolia.senior

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat

class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any helper touches them; reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var button1: Button
    private lateinit var button2: Button
    private lateinit var button3: Button
    private lateinit var button4: Button
    private lateinit var sensorStatus: TextView

    /**
     * Non-null only between launching the call-permission request and its callback. It is not
     * saved in instance state, so after recreation the callback finds null and does nothing.
     */
    private var pendingPhoneForCall: String? = null
    /**
     * Font scale in force when the layout was built, read again in onResume to detect a change
     * made in settings.
     */
    private var appliedFontScalePercent = 0

    /**
     * Lazy because an activity's context is not usable while its properties are initialised at
     * construction; the file is opened on first access in onCreate.
     */
    private val speedDialPrefs: SharedPreferences by lazy {
        getSharedPreferences(PREFS_SPEED_DIAL, MODE_PRIVATE)
    }

    /**
     * The order of the checks in refreshSensorStatus, not the order here, sets which problem wins
     * when several hold.
     */
    private enum class SensorState {
        WORKING,
        NO_INTERNET,
        USAGE_ACCESS_MISSING,
        BACKGROUND_FAILED,
        REMOTE_ALERT_PERMISSION_MISSING
    }

    /**
     * Stays WORKING until the first refreshSensorStatus in onResume, so taps before then do
     * nothing.
     */
    private var currentSensorState = SensorState.WORKING

    /**
     * Registered as a property initializer so registration happens before the activity is started,
     * as the Activity Result API requires. The grant result is ignored: the strip is recomputed
     * and push registration retried either way.
     */
    private val notificationPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            refreshSensorStatus()
            PushRegistration.ensureRegistered(applicationContext)
        }

    private val callPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            val phone = pendingPhoneForCall
            pendingPhoneForCall = null

            // Guards against a result arriving with no pending number, for example after
            // recreation.
            if (phone.isNullOrBlank()) return@registerForActivityResult

            if (isGranted) {
                placePhoneCall(phone)
            } else {
                openDialer(phone)
                Toast.makeText(
                    this,
                    R.string.call_permission_denied_dialer_opened,
                    Toast.LENGTH_LONG
                ).show()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        applyDarkStatusBar()
        EdgeToEdgeHelper.apply(findViewById(R.id.mainRoot), true, true)
        // Recorded before UiScale.apply so onResume compares against the scale this layout
        // actually uses.
        appliedFontScalePercent = UiScale.getPercent(this)
        UiScale.apply(this, findViewById(R.id.mainRoot))

        button1 = findViewById(R.id.buttonSpeedDial1)
        button2 = findViewById(R.id.buttonSpeedDial2)
        button3 = findViewById(R.id.buttonSpeedDial3)
        button4 = findViewById(R.id.buttonSpeedDial4)
        sensorStatus = findViewById(R.id.sensorStatusBottom)

        findViewById<ImageButton>(R.id.buttonSettings).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        // Migration must run before refreshSpeedDialButtons so the label and count keys exist when
        // the buttons are filled.
        migrateLegacySpeedDialIfNeeded()
        applyButtonVisualStyles()
        bindSpeedDialButtons()
        refreshSpeedDialButtons()

        sensorStatus.setOnClickListener {
            handleSensorStatusClick()
        }

        // Arka plan sensör servisini başlat.
        UnlockMonitorService.ensureStarted(applicationContext)

        // Arka plan işini tekrar garantiye al.
        BackgroundScheduler.ensureScheduled(applicationContext)

        // Push kaydını sunucuya gönder.
        PushRegistration.ensureRegistered(applicationContext)

        // Uzak uyarı için bildirim izni
        maybeAskRemoteAlertPermission()

        // Açılışta sunucu ayarlarını çek ve eşleşme kodunu göster.
        startServerSync()
    }

    override fun onResume() {
        super.onResume()
        // recreate() rebuilds the whole screen at the new scale; returning skips the refresh
        // because the new instance's own onCreate and onResume repeat it.
        if (UiScale.getPercent(this) != appliedFontScalePercent) {
            recreate()
            return
        }
        refreshSpeedDialButtons()
        refreshSensorStatus()
    }

    /**
     * The sync runs on a plain thread and posts results back with runOnUiThread; any exception is
     * swallowed, leaving the screen unchanged. The thread is not tied to the lifecycle, which is
     * why the UI block checks isFinishing.
     */
    private fun startServerSync() {
        Thread {
            try {
                val result = SensorServerSync.syncNow(applicationContext)
                runOnUiThread {
                    if (result.configApplied) {
                        refreshSpeedDialButtons()
                    }
                    val code = result.pairingCode
                    // The dialog appears only when a non-blank code arrived, the sensor is not yet
                    // paired, the intro was never shown and the activity is still alive.
                    if (!code.isNullOrBlank() && !ServerAuthStore.isSensorPaired(this) && !ServerAuthStore.pairingIntroShown(this) && !isFinishing) {
                        showSensorPairingDialog(code)
                    }
                }
            } catch (_: Exception) {
            }
        }.start()
    }

    /**
     * Both OK and cancel (back or outside tap) mark the intro as shown, so a dismissed dialog does
     * not return on the next launch.
     */
    private fun showSensorPairingDialog(code: String) {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(8), dp(24), 0)
        }
        root.addView(TextView(this).apply {
            text = getString(R.string.sensor_pairing_dialog_message, code)
            textSize = 18f
            setTextColor(Color.parseColor("#344054"))
        })
        root.addView(ImageView(this).apply {
            // The bitmap is generated at the same pixel size as the view height, e.g. 240 dp at
            // density 2.0 gives a 480 px square.
            val size = dp(240)
            setImageBitmap(PairingQr.bitmap(code, size))
            contentDescription = getString(R.string.sensor_pairing_qr_description)
            adjustViewBounds = true
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, size).apply {
                topMargin = dp(14)
            }
        })

        AlertDialog.Builder(this)
            .setTitle(R.string.sensor_pairing_dialog_title)
            .setView(root)
            .setPositiveButton(R.string.ok) { _, _ ->
                ServerAuthStore.markPairingIntroShown(this)
            }
            .setOnCancelListener {
                ServerAuthStore.markPairingIntroShown(this)
            }
            .show()
    }

    /**
     * Each block runs only when its label key is absent, so values already present are never
     * overwritten; all writes share one editor. Example: a first run with an old "son" entry
     * holding a number copies it to slot 1 with the default slot 1 label, and the count becomes 3,
     * leaving slot 4 hidden.
     */
    private fun migrateLegacySpeedDialIfNeeded() {
        val editor = speedDialPrefs.edit()

        if (!speedDialPrefs.contains(KEY_LABEL_1)) {
            editor
                .putString(KEY_LABEL_1, getString(R.string.default_dial_1))
                .putString(KEY_PHONE_1, speedDialPrefs.getString(LEGACY_KEY_SON, "") ?: "")
                .putString(KEY_LABEL_2, getString(R.string.default_dial_2))
                .putString(KEY_PHONE_2, speedDialPrefs.getString(LEGACY_KEY_DAUGHTER, "") ?: "")
                .putString(KEY_LABEL_3, getString(R.string.default_dial_3))
                .putString(KEY_PHONE_3, speedDialPrefs.getString(LEGACY_KEY_DOCTOR, "") ?: "")
        }

        if (!speedDialPrefs.contains(KEY_LABEL_4)) {
            editor
                .putString(KEY_LABEL_4, getString(R.string.default_dial_4))
                .putString(KEY_PHONE_4, "")
        }

        if (!speedDialPrefs.contains(KEY_COUNT)) {
            editor.putInt(KEY_COUNT, 3)
        }

        // apply() updates the in-memory preferences at once, so refreshSpeedDialButtons later in
        // onCreate already sees the migrated values.
        editor.apply()
    }

    private fun applyButtonVisualStyles() {
        listOf(button1, button2, button3, button4).forEach { button ->
            // Clear any tint so every dial button uses the same drawable and text colour.
            button.backgroundTintList = null
            button.setBackgroundResource(R.drawable.primary_dial_button_background)
            button.setTextColor(Color.WHITE)
        }
    }

    private fun bindSpeedDialButtons() {
        button1.setOnClickListener { callConfiguredNumber(KEY_LABEL_1, KEY_PHONE_1) }
        button2.setOnClickListener { callConfiguredNumber(KEY_LABEL_2, KEY_PHONE_2) }
        button3.setOnClickListener { callConfiguredNumber(KEY_LABEL_3, KEY_PHONE_3) }
        button4.setOnClickListener { callConfiguredNumber(KEY_LABEL_4, KEY_PHONE_4) }
    }

    private fun refreshSpeedDialButtons() {
        // Stored counts are clamped, so 0 shows one button and 7 shows four; with 2, buttons 1 and
        // 2 are visible and 3 and 4 are GONE.
        val count = speedDialPrefs.getInt(KEY_COUNT, 3).coerceIn(1, 4)
        val buttons = listOf(button1, button2, button3, button4)
        // Defaults apply only when a key is missing; a stored empty label stays empty.
        val labels = listOf(
            speedDialPrefs.getString(KEY_LABEL_1, getString(R.string.default_dial_1)).orEmpty(),
            speedDialPrefs.getString(KEY_LABEL_2, getString(R.string.default_dial_2)).orEmpty(),
            speedDialPrefs.getString(KEY_LABEL_3, getString(R.string.default_dial_3)).orEmpty(),
            speedDialPrefs.getString(KEY_LABEL_4, getString(R.string.default_dial_4)).orEmpty()
        )

        buttons.forEachIndexed { index, button ->
            button.text = labels[index]
            button.visibility = if (index < count) View.VISIBLE else View.GONE
        }
    }

    /**
     * Label and number are read at tap time, so edits saved elsewhere take effect without
     * rebinding the listeners.
     */
    private fun callConfiguredNumber(labelKey: String, phoneKey: String) {
        val label = speedDialPrefs.getString(labelKey, "").orEmpty().trim()
        val phone = speedDialPrefs.getString(phoneKey, "").orEmpty().trim()

        // A blank number shows a toast naming the label, which may itself be empty.
        if (phone.isEmpty()) {
            Toast.makeText(this, getString(R.string.number_not_configured, label), Toast.LENGTH_LONG).show()
            return
        }

        val hasCallPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) ==
            PackageManager.PERMISSION_GRANTED

        if (hasCallPermission) {
            placePhoneCall(phone)
        } else {
            pendingPhoneForCall = phone
            callPermissionLauncher.launch(Manifest.permission.CALL_PHONE)
        }
    }

    /**
     * Falls back to the dialer when the direct call fails, e.g. a SecurityException if the
     * permission was revoked after the check, or no activity handling ACTION_CALL.
     */
    private fun placePhoneCall(phone: String) {
        try {
            // fromParts encodes the number as the scheme-specific part, so a '#' is not read as a
            // URI fragment.
            startActivity(Intent(Intent.ACTION_CALL, Uri.fromParts("tel", phone, null)))
        } catch (_: SecurityException) {
            openDialer(phone)
        } catch (_: Exception) {
            openDialer(phone)
        }
    }

    private fun openDialer(phone: String) {
        startActivity(Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null)))
    }

    /**
     * BackgroundScheduler.ensureScheduled is called here and its Boolean result serves as the
     * background check. Example: with usage access missing and no internet, the strip shows the
     * usage-access message, since that check comes first.
     */
    private fun refreshSensorStatus() {
        val hasUsageAccess = DeviceStatusCollector.hasUsageAccess(this)
        val backgroundOk = BackgroundScheduler.ensureScheduled(applicationContext)
        val hasInternet = hasValidatedInternet()

        currentSensorState = when {
            !hasUsageAccess -> SensorState.USAGE_ACCESS_MISSING
            !backgroundOk -> SensorState.BACKGROUND_FAILED
            !hasInternet -> SensorState.NO_INTERNET
            !hasRemoteAlertNotificationPermission() -> SensorState.REMOTE_ALERT_PERMISSION_MISSING
            else -> SensorState.WORKING
        }

        // Only the WORKING state makes the strip non-clickable; every problem state is red and
        // tappable.
        when (currentSensorState) {
            SensorState.WORKING -> {
                sensorStatus.setBackgroundResource(R.drawable.sensor_status_green)
                sensorStatus.text = getString(R.string.sensor_working_bottom)
                sensorStatus.isClickable = false
            }
            SensorState.NO_INTERNET -> {
                sensorStatus.setBackgroundResource(R.drawable.sensor_status_red)
                sensorStatus.text = getString(R.string.sensor_no_internet)
                sensorStatus.isClickable = true
            }
            SensorState.USAGE_ACCESS_MISSING -> {
                sensorStatus.setBackgroundResource(R.drawable.sensor_status_red)
                sensorStatus.text = getString(R.string.sensor_usage_missing_short)
                sensorStatus.isClickable = true
            }
            SensorState.BACKGROUND_FAILED -> {
                sensorStatus.setBackgroundResource(R.drawable.sensor_status_red)
                sensorStatus.text = getString(R.string.sensor_background_failed_short)
                sensorStatus.isClickable = true
            }
            SensorState.REMOTE_ALERT_PERMISSION_MISSING -> {
                sensorStatus.setBackgroundResource(R.drawable.sensor_status_red)
                sensorStatus.text = getString(R.string.sensor_remote_alert_permission_missing)
                sensorStatus.isClickable = true
            }
        }
    }

    /**
     * Acts on the state from the last refreshSensorStatus, not a fresh check.
     */
    private fun handleSensorStatusClick() {
        when (currentSensorState) {
            SensorState.WORKING -> Unit
            SensorState.NO_INTERNET -> {
                Toast.makeText(this, R.string.opening_network_settings, Toast.LENGTH_SHORT).show()
                startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
            }
            SensorState.USAGE_ACCESS_MISSING -> {
                openUsageAccessSettings()
            }
            SensorState.BACKGROUND_FAILED -> {
                // Retries scheduling and recomputes the strip immediately so it reflects the
                // outcome without waiting for onResume.
                val restored = BackgroundScheduler.ensureScheduled(applicationContext)
                Toast.makeText(
                    this,
                    if (restored) R.string.background_restored else R.string.background_restore_failed,
                    Toast.LENGTH_LONG
                ).show()
                refreshSensorStatus()
            }
            SensorState.REMOTE_ALERT_PERMISSION_MISSING -> {
                requestRemoteAlertNotificationPermission()
            }
        }
    }

    /**
     * Both capabilities are required: a connected network that has not passed validation, such as
     * Wi-Fi behind a captive portal, counts as no internet.
     */
    private fun hasValidatedInternet(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false

        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    private fun openUsageAccessSettings() {

        // Tries the per-app usage access page first; the catch falls back to the general list.
        val packageUri = Uri.parse("package:$packageName")
        val intent = Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS, packageUri)

        try {
            startActivity(intent)
        } catch (_: Exception) {
            // Bazı cihazlarda uygulama bazlı ayar yaklaşımı açılmazsa
            // kullanıcı en azından Kullanım erişimi ekranına gider.
            startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
        }
    }

    /**
     * Below API 33 notifications need no runtime permission, so the check passes.
     */
    private fun hasRemoteAlertNotificationPermission(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED

    /**
     * "Later" records nothing, so the explanation dialog returns on every onCreate while the
     * permission is missing.
     */
    private fun maybeAskRemoteAlertPermission() {
        if (hasRemoteAlertNotificationPermission()) return

        AlertDialog.Builder(this)
            .setTitle(R.string.sensor_remote_alert_permission_title)
            .setMessage(R.string.sensor_remote_alert_permission_message)
            .setPositiveButton(R.string.sensor_remote_alert_permission_allow) { _, _ ->
                requestRemoteAlertNotificationPermission()
            }
            .setNegativeButton(R.string.later, null)
            .show()
    }

    private fun requestRemoteAlertNotificationPermission() {
        // On older versions nothing is launched; the strip never reaches this state there anyway.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    private fun applyDarkStatusBar() {
        // Light status bar icons are turned off so icons stay white against the dark bar.
        window.statusBarColor = Color.parseColor("#0F172A")
        WindowCompat
            .getInsetsController(window, window.decorView)
            ?.isAppearanceLightStatusBars = false
    }

    /**
     * Truncates rather than rounds: 24 dp at density 2.75 gives 66 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    companion object {
        // File holding the four label and phone pairs and the visible-button count; slot n uses
        // KEY_LABEL_n and KEY_PHONE_n.
        private const val PREFS_SPEED_DIAL = "speed_dial"

        private const val KEY_COUNT = "speed_dial_count"
        private const val KEY_LABEL_1 = "speed_dial_1_label"
        private const val KEY_PHONE_1 = "speed_dial_1_phone"
        private const val KEY_LABEL_2 = "speed_dial_2_label"
        private const val KEY_PHONE_2 = "speed_dial_2_phone"
        private const val KEY_LABEL_3 = "speed_dial_3_label"
        private const val KEY_PHONE_3 = "speed_dial_3_phone"
        private const val KEY_LABEL_4 = "speed_dial_4_label"
        private const val KEY_PHONE_4 = "speed_dial_4_phone"

        // Eski sürümden kalma numaralar varsa ilk açılışta yeni sisteme taşınır.
        private const val LEGACY_KEY_SON = "son"
        private const val LEGACY_KEY_DAUGHTER = "daughter"
        private const val LEGACY_KEY_DOCTOR = "doctor"
    }
}

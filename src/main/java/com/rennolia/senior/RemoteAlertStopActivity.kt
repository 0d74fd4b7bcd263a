package com.rennolia.senior

import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity

/**
 * The stop screen of a ringing remote alert, shown over the lock screen; the notification's stop
 * action opens it with EXTRA_STOP_NOW and it stops at once.
 */
class RemoteAlertStopActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (intent.getBooleanExtra(EXTRA_STOP_NOW, false)) {
            stopAlert()
            return
        }
        setContentView(R.layout.activity_remote_alert_stop)
        UiScale.apply(this, findViewById(R.id.remoteAlertStopRoot))
        findViewById<Button>(R.id.buttonStopRemoteAlert).setOnClickListener { stopAlert() }
    }

    private fun stopAlert() {
        RemoteAlertPlayer.stop(applicationContext, intent.getLongExtra(EXTRA_COMMAND_ID, 0L), "user")
        finish()
    }

    companion object {
        const val EXTRA_COMMAND_ID = "command_id"
        const val EXTRA_STOP_NOW = "stop_now"
    }
}

/*
 * Shows a role picker for controller or sensor and stores the choice in AppRoleStore. It then
 * starts the matching activity. On later launches the saved role skips the picker, unless the
 * force-select extra asks for it again.
 */
package com.rennolia.senior

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity

class RoleGateActivity : AppCompatActivity() {
    companion object {
        const val EXTRA_FORCE_SELECT = "force_select_role"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val forceSelect = intent.getBooleanExtra(EXTRA_FORCE_SELECT, false)
        val savedRole = AppRoleStore.get(this)

        // When a role is saved and selection is not forced, the layout is never inflated and the
        // activity goes straight on.
        if (!forceSelect && savedRole != null) {
            openRole(savedRole)
            return
        }

        setContentView(R.layout.activity_role_gate)
        EdgeToEdgeHelper.apply(findViewById(R.id.roleGateRoot), true, true)
        UiScale.apply(this, findViewById(R.id.roleGateRoot))

        findViewById<View>(R.id.roleControllerCard).setOnClickListener {
            // The role is saved before navigating, so the next launch takes the early route above.
            AppRoleStore.set(this, AppRoleStore.ROLE_CONTROLLER)
            openRole(AppRoleStore.ROLE_CONTROLLER)
        }
        findViewById<View>(R.id.roleSensorCard).setOnClickListener {
            AppRoleStore.set(this, AppRoleStore.ROLE_SENSOR)
            openRole(AppRoleStore.ROLE_SENSOR)
        }
    }

    private fun openRole(role: String) {
        // Every role other than controller, including sensor, opens MainActivity.
        val target = when (role) {
            AppRoleStore.ROLE_CONTROLLER -> ControllerActivity::class.java
            else -> MainActivity::class.java
        }
        startActivity(Intent(this, target).apply {
            // CLEAR_TASK with NEW_TASK makes the target the root of a fresh task, so Back cannot
            // come back to this picker.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        })
        finish()
    }
}

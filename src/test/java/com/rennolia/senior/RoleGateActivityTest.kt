/*
 * Checks the role gate. With no role saved, it shows the chooser, and a tap saves the role and
 * opens that role's screen. Later launches route straight to the saved role's screen, and
 * EXTRA_FORCE_SELECT brings the chooser back even though a role is saved. The role persists in
 * AppRoleStore across all three launches within the one test.
 */
package com.rennolia.senior

import android.content.Intent
import android.widget.TextView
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

@RunWith(RobolectricTestRunner::class)
class RoleGateActivityTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestHost.startFirebase()

    @Test
    fun chooserSavesRoleRoutesLaterLaunchesAndCanBeForced() {
        val first = Robolectric.buildActivity(RoleGateActivity::class.java).setup().get()
        assertNotNull(first.findViewById<TextView>(R.id.roleSensorCard))
        first.findViewById<android.view.View>(R.id.roleSensorCard).performClick()
        assertEquals(AppRoleStore.ROLE_SENSOR, AppRoleStore.get(context))
        assertEquals(MainActivity::class.java.name, shadowOf(first).nextStartedActivity.component?.className)
        // The gate finishes itself after starting the chosen screen.
        assertTrue(first.isFinishing)

        // A later launch goes straight to the saved role's screen without the chooser.
        val routed = Robolectric.buildActivity(RoleGateActivity::class.java).setup().get()
        // The saved sensor role sends this launch to MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(routed).nextStartedActivity.component?.className)

        // "Change role" forces the chooser although a role is saved.
        val forced = Robolectric.buildActivity(
            RoleGateActivity::class.java,
            Intent(context, RoleGateActivity::class.java).putExtra(RoleGateActivity.EXTRA_FORCE_SELECT, true),
        ).setup().get()
        forced.findViewById<android.view.View>(R.id.roleControllerCard).performClick()
        // Choosing the other role overwrites the saved one and routes to ControllerActivity.
        assertEquals(AppRoleStore.ROLE_CONTROLLER, AppRoleStore.get(context))
        assertEquals(ControllerActivity::class.java.name, shadowOf(forced).nextStartedActivity.component?.className)
    }
}

package com.rennolia.senior

import android.content.Intent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Starts the app under Robolectric, its host here (README: `mvn -q test -Dtest=AppStart`): brings
 * up the API stand-in, does what the device would at start (FirebaseInitProvider), launches
 * RoleGateActivity as the launcher does and prints the texts that the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val server = TestHost.server
        TestHost.startFirebase()
        val launch = Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(RuntimeEnvironment.getApplication(), RoleGateActivity::class.java)
        val activity = Robolectric.buildActivity(RoleGateActivity::class.java, launch).setup().get()
        println("API stand-in: ${server.baseUrl}")
        println("Screen: ${activity.javaClass.simpleName}")
        TestHost.findAll(activity.window.decorView) { it is android.widget.TextView }
            .map { (it as android.widget.TextView).text.toString() }
            .filter { it.isNotBlank() }
            .forEach { println("  $it") }
    }
}

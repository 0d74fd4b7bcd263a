package com.rennolia.senior

import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.provider.FirebaseInitProvider
import com.rennolia.senior.standin.ApiStandIn
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** What the device and the server would do for the app under Robolectric. */
object TestHost {
    /** The API stand-in, started once; ApiClient is pointed at it. */
    val server: ApiStandIn get() = ApiStandIn.start()

    /** Robolectric runs no content provider at start, so FirebaseInitProvider is run here. */
    fun startFirebase() {
        FirebaseApp.clearInstancesForTest()
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.rennolia.senior.firebaseinitprovider")
    }

    /** Whether a view under [root] shows a text containing [text]. */
    fun showsText(root: View, text: String): Boolean =
        findAll(root) { it is TextView && it.text.contains(text) }.isNotEmpty()

    /** The views under [root] that match, in layout order. */
    fun findAll(root: View, match: (View) -> Boolean): List<View> =
        listOf(root).filter(match) +
            if (root is ViewGroup) (0 until root.childCount).flatMap { findAll(root.getChildAt(it), match) } else emptyList()

    /**
     * Hands the pushes that the stand-in kept to the app's messaging service, as FCM would; the
     * device's media player is told about the alert tone first.
     */
    fun deliverPushes() {
        val app = RuntimeEnvironment.getApplication()
        val tone = Uri.parse("android.resource://${app.packageName}/${R.raw.remote_alert}")
        // Longer than an alert, so that Robolectric's player need not loop within a test.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), ShadowMediaPlayer.MediaInfo(120_000, 0))
        val service = Robolectric.buildService(RemoteAlertMessagingService::class.java).create().get()
        server.takePushes().forEach { service.onMessageReceived(RemoteMessage.Builder(it.token).setData(it.data).build()) }
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done] holds; the app's worker threads post their results there. */
    fun waitFor(done: () -> Boolean) {
        val deadline = System.nanoTime() + 15_000_000_000L
        while (true) {
            idle()
            if (done()) return
            check(System.nanoTime() < deadline) { "condition not reached in time" }
            Thread.sleep(20)
        }
    }
}

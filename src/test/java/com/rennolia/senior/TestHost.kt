package com.rennolia.senior

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import com.rennolia.senior.standin.ApiStandIn
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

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
    fun showsText(root: View, text: String): Boolean = when (root) {
        is TextView -> root.text.contains(text)
        is ViewGroup -> (0 until root.childCount).any { showsText(root.getChildAt(it), text) }
        else -> false
    }

    /** Runs the main looper until [done] holds; the app's worker threads post their results there. */
    fun waitFor(done: () -> Boolean) {
        val deadline = System.nanoTime() + 15_000_000_000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.nanoTime() < deadline) { "condition not reached in time" }
            Thread.sleep(20)
        }
    }
}

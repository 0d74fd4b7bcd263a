package com.rennolia.senior

import android.os.Looper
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

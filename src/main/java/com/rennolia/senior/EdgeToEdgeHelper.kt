package com.rennolia.senior

import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Keeps content clear of the system bars via explicit inset padding.
 *
 * The status bar background is painted by a scrim View (R.id.statusBarScrim)
 * whose height tracks the status-bar inset.
 * Status-bar icons are forced light.
 */
object EdgeToEdgeHelper {
    fun apply(root: View, includeTop: Boolean, includeBottom: Boolean) {
        // Padding is captured once, so repeated inset passes add insets to the original padding
        // instead of stacking.
        val left = root.paddingStart
        val top = root.paddingTop
        val right = root.paddingEnd
        val bottom = root.paddingBottom
        val insetsController = ViewCompat.getWindowInsetsController(root)
        // False asks for light status-bar icons.
        insetsController?.isAppearanceLightStatusBars = false
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPaddingRelative(
                left,
                top + if (includeTop) systemBars.top else 0,
                right,
                bottom + if (includeBottom) systemBars.bottom else 0
            )
            // Size the status-bar scrim to the status-bar inset.
            v.rootView.findViewById<View>(R.id.statusBarScrim)?.let { scrim ->
                val params = scrim.layoutParams
                params.height = if (includeTop) systemBars.top else 0
                scrim.layoutParams = params
                // With no top inset, or when the top is excluded, the scrim is hidden.
                scrim.visibility = if (includeTop && systemBars.top > 0) View.VISIBLE else View.GONE
            }
            // Insets are returned unconsumed, so child views still receive them.
            insets
        }
        // Forces a pass so the listener runs even if insets were already dispatched.
        ViewCompat.requestApplyInsets(root)
    }
}

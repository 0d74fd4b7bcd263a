package com.rennolia.senior

import android.app.Activity
import android.content.Context
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/**
 * The text scale chosen in settings: 0, 20 or 40 percent above the layout's own sizes.
 */
object UiScale {
    private const val PREFS = "ui_scale"
    private const val KEY_PERCENT = "text_scale_percent"

    fun getPercent(context: Context): Int =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_PERCENT, 0)

    fun setPercent(context: Context, percent: Int) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putInt(KEY_PERCENT, percent).apply()
    }

    /** Enlarges every text of the freshly inflated screen under [root] by the saved percent. */
    fun apply(activity: Activity, root: View) {
        val percent = getPercent(activity)
        if (percent > 0) scale(root, 1f + percent / 100f)
    }

    private fun scale(view: View, factor: Float) {
        if (view is TextView) view.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.textSize * factor)
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) scale(view.getChildAt(index), factor)
        }
    }
}

/*
 * Reads the theme's colorPrimary attribute into a TypedValue, resolving references, and paints the
 * status bar with it.
 */
package com.fenmeVik.discordbots

import android.app.Activity
import android.util.TypedValue

object Utilities {
    /** Colours the status bar with the theme's primary colour. */
    fun setStatusBar(activity: Activity) {
        val value = TypedValue()
        activity.theme.resolveAttribute(androidx.appcompat.R.attr.colorPrimary, value, true)
        activity.window.statusBarColor = value.data
    }
}

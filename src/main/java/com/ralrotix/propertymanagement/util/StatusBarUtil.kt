package com.ralrotix.propertymanagement.util

import android.app.Activity
import android.os.Build
import android.view.View
import android.view.Window

/**
 * Dark status-bar icons (light status bar). Both entry points set the standard
 * SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, available from API 23; they return false below it.
 */
object StatusBarUtil {

    @JvmStatic
    fun FlymeSetStatusBarLightMode(window: Window, dark: Boolean): Boolean {
        return setLightMode(window, dark)
    }

    @JvmStatic
    fun MIUISetStatusBarLightMode(activity: Activity, dark: Boolean): Boolean {
        return setLightMode(activity.window, dark)
    }

    private fun setLightMode(window: Window, dark: Boolean): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false
        }
        val decorView = window.decorView
        decorView.systemUiVisibility = if (dark) {
            decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }
        return true
    }
}

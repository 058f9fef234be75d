// Stand-in for EasyAndroid's safeShow/safeDismiss dialog extensions (com.haoge.easyandroid), written from this app's calls.
package com.haoge.easyandroid

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper

/** Shows the dialog on the main thread unless it is already showing or its activity is finishing. */
fun Dialog.safeShow() {
    onMainThread {
        val activity = findActivity(context)
        if (!isShowing && (activity == null || !(activity.isFinishing || activity.isDestroyed))) {
            show()
        }
    }
}

/** Dismisses the dialog on the main thread if it is showing and its activity still has a window. */
fun Dialog.safeDismiss() {
    onMainThread {
        val activity = findActivity(context)
        if (isShowing && (activity == null || !activity.isDestroyed)) {
            dismiss()
        }
    }
}

private fun onMainThread(action: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
        action()
    } else {
        Handler(Looper.getMainLooper()).post { action() }
    }
}

private fun findActivity(context: Context): Activity? {
    var current: Context? = context
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}

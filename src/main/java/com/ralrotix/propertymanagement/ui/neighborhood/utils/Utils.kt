package com.ralrotix.propertymanagement.ui.neighborhood.utils

import android.content.Context
import android.content.res.Resources
import android.support.v4.widget.SwipeRefreshLayout
import com.ralrotix.propertymanagement.ui.neighborhood.interfaces.OnStartSwipeRefreshListener

/**
 * Small view helpers shared by the list screens.
 */
object Utils {

    /**
     * Status bar height in px, 0 when the platform has no such dimension.
     */
    fun calcStatusBarHeight(context: Context?): Int {
        val res = context?.resources ?: Resources.getSystem()
        val id = res.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) res.getDimensionPixelSize(id) else 0
    }

    /**
     * Shows the refresh indicator, then starts the load through the listener.
     */
    fun showSwipeRefreshLayout(layout: SwipeRefreshLayout?, listener: OnStartSwipeRefreshListener?) {
        if (layout == null) return
        layout.post {
            layout.isRefreshing = true
            listener?.onStartRefresh()
        }
    }

    fun hideSwipeRefreshLayout(layout: SwipeRefreshLayout?) {
        if (layout == null) return
        layout.post { layout.isRefreshing = false }
    }

    fun dp2px(dp: Float): Int {
        return (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
    }
}

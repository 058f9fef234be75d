package com.ralrotix.propertymanagement.ui.neighborhood.interfaces

/**
 * Called by Utils.showSwipeRefreshLayout once the refresh indicator is shown.
 */
fun interface OnStartSwipeRefreshListener {
    fun onStartRefresh()
}

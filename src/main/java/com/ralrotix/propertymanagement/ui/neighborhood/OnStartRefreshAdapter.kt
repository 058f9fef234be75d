/*
 * Wraps a no-argument lambda as an OnStartSwipeRefreshListener, invoking it whenever
 * onStartRefresh is called.
 */
package com.ralrotix.propertymanagement.ui.neighborhood

import com.ralrotix.propertymanagement.ui.neighborhood.interfaces.OnStartSwipeRefreshListener

internal class OnStartRefreshAdapter(private val function:()->Any) : OnStartSwipeRefreshListener {
    override fun onStartRefresh() {
        function.invoke()
    }
}

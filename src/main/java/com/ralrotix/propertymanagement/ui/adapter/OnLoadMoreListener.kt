/*
 * Callback the load-more footer invokes whenever it is bound.
 */
package com.ralrotix.propertymanagement.ui.adapter

interface OnLoadMoreListener {
    fun onLoadMoreRequested()
}

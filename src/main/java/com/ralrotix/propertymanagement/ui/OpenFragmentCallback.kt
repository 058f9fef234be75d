package com.ralrotix.propertymanagement.ui

/**
 * Lets a tab page ask the host to switch tabs.
 */
interface OpenFragmentCallback {
    /**
     * Switches the host to tab index (0 home, 1 notices, 2 neighbourhood, 3 user).
     */
    fun switchTab(index: Int)
}

/*
 * Adds exit to HandlerView for the presenter's logout path.
 */
package com.ralrotix.propertymanagement.ui.user

import com.ralrotix.propertymanagement.base.HandlerView

interface ChangeContactView: HandlerView {
    fun exit()
}

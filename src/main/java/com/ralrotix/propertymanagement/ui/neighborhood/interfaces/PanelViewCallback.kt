/*
 * Lets an input panel report that it was hidden or that a comment was submitted.
 */
package com.ralrotix.propertymanagement.ui.neighborhood.interfaces

import com.ralrotix.propertymanagement.ui.neighborhood.beans.CircleComment

interface PanelViewCallback {
    fun onHideIntput()
    fun onComment(comment: CircleComment)
}

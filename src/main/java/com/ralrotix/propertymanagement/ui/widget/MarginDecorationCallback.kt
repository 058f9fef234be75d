/*
 * Receives the offset rect to fill and the item's layout position.
 */
package com.ralrotix.propertymanagement.ui.widget

import android.graphics.Rect

interface MarginDecorationCallback {

    fun onGetItemOffsets(outRect: Rect?, position: Int)
}

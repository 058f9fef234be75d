/*
 * Hands each item's offset request to a callback, passing the output rect and the child's layout
 * position so the callback sets that item's margins.
 */
package com.ralrotix.propertymanagement.ui.widget

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

class MarginDecoration(val callback: MarginDecorationCallback): RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect?, view: View?, parent: RecyclerView?, state: RecyclerView.State?) {
        parent?.let { recyclerView ->
            view?.let {
                // Nothing is forwarded when the parent or the view is null.
                callback.onGetItemOffsets(outRect,recyclerView.getChildLayoutPosition(it))
            }
        }
    }


}

/*
 * Reserves a 1 px strip below every item through getItemOffsets and paints it grey in onDraw. The
 * strip runs from the RecyclerView's left padding to its right padding edge.
 */
package com.ralrotix.propertymanagement.ui.neighborhood.others

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * A 1 px grey line under every post of the feed.
 */
class FriendsCircleAdapterDivideLine : RecyclerView.ItemDecoration() {

    private val dividerHeight = 1

    private val paint = Paint().apply { color = Color.parseColor("#E5E5E5") }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Only the bottom inset is set, so the last item gets a line as well.
        outRect.set(0, 0, 0, dividerHeight)
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val left = parent.paddingLeft.toFloat()
        val right = (parent.width - parent.paddingRight).toFloat()
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            // child.bottom is the layout position without translation, so the line does not follow
            // a row while it is animated.
            val top = child.bottom.toFloat()
            c.drawRect(left, top, right, top + dividerHeight, paint)
        }
    }
}

/*
 * Builds the SpannableStringBuilders the feed displays. DataCenter and
 * FriendCircleAdapter.setPraise store the results in the beans, so the colour is fixed when a span
 * is built. nameColor returns a new span object on every call, because setting one span object
 * again would only move its range.
 */
package com.ralrotix.propertymanagement.ui.neighborhood.utils

import android.content.Context
import android.support.v4.content.ContextCompat
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import com.ralrotix.propertymanagement.R
import com.ralrotix.propertymanagement.ui.neighborhood.beans.PraiseBean

/**
 * Display texts of the feed: the praise line and the comment lines, with names in colorPrimary.
 */
object SpanUtils {

    /**
     * "♥ 张三，李四"; null when nobody has praised.
     */
    fun makePraiseSpan(context: Context, praiseBeans: List<PraiseBean>): SpannableStringBuilder? {
        if (praiseBeans.isEmpty()) return null
        val builder = SpannableStringBuilder("\u2665 ")
        builder.append(praiseBeans.joinToString("，") { it.praiseUserName })
        // The span covers the whole line, heart included, not only the names.
        builder.setSpan(nameColor(context), 0, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return builder
    }

    /**
     * "张三：内容", or "张三 回复 李四：内容" when repliedName is set.
     */
    fun makeCommentSpan(context: Context, userName: String, repliedName: String?, content: String): SpannableStringBuilder {
        val builder = SpannableStringBuilder(userName)
        // EXCLUSIVE_EXCLUSIVE keeps text appended after the name uncoloured.
        builder.setSpan(nameColor(context), 0, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        if (!repliedName.isNullOrEmpty()) {
            builder.append(" 回复 ")
            val start = builder.length
            builder.append(repliedName)
            builder.setSpan(nameColor(context), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // The separator and the content stay uncoloured. For example, userName "Ann" and
        // repliedName "Bob" give coloured ranges 0..3 and 7..10.
        builder.append("：").append(content)
        return builder
    }

    private fun nameColor(context: Context) = ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorPrimary))
}

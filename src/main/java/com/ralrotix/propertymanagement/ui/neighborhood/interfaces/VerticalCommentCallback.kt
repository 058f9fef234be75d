/*
 * Reports a tapped list comment so that the host opens its input box.
 */
package com.ralrotix.propertymanagement.ui.neighborhood.interfaces

import com.ralrotix.propertymanagement.ui.neighborhood.beans.CommentBean

interface VerticalCommentCallback {

    //点击列表中的评论，通知主体开启输入框
    fun onCommentClick(comment: CommentBean)

}

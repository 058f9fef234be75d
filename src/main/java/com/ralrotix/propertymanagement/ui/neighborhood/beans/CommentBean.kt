package com.ralrotix.propertymanagement.ui.neighborhood.beans

import android.text.SpannableStringBuilder

/**
 * A comment as the feed shows it. DataCenter.getResultComment fills it from the server bean.
 */
class CommentBean {
    //评论的uuid（comUuid）
    var uuid: String = ""
    //评论人
    var userName: String = ""
    var userId: String? = null
    //被回复人，直接评论动态时为空
    var repliedName: String? = null
    var repliedId: String? = null
    var content: String = ""
    //显示用的文字（名字着色）
    var commentSpan: SpannableStringBuilder? = null
}

package com.ralrotix.propertymanagement.ui.neighborhood.beans

import android.text.SpannableStringBuilder

/**
 * One post as FriendCircleAdapter shows it. DataCenter.makeFriendCircleBeans builds it from a
 * ResultFriendCircle.
 */
class FriendCircleBean {
    var uuid: String = ""
    //发布人
    var userBean: UserInfo = UserInfo()
    var content: String = ""
    var createTime: String = ""
    var imageUrls: List<String> = emptyList()
    //本人是否已点赞
    var isLike: Boolean = false
    var praiseBeans: MutableList<PraiseBean> = mutableListOf()
    var praiseSpan: SpannableStringBuilder? = null
    var commentBeans: MutableList<CommentBean> = mutableListOf()

    class UserInfo(var userName: String = "", var userAvatarUrl: String? = null)
}

package com.ralrotix.propertymanagement.ui.neighborhood.beans

/**
 * A post as the server sends it (propertySay). Gson fills the fields directly, so every field has
 * a default and may be null.
 */
class ResultFriendCircle {
    var uuid: String? = null
    var content: String? = null
    //毫秒数或格式化的时间
    var createTime: String? = null
    //发布人昵称、头像
    var nickName: String? = null
    var avatar: String? = null
    var images: List<UrlBean>? = null
    //本人是否已点赞
    var isLike: Boolean = false
    //点赞人昵称
    var likeUsers: List<String>? = null
    var commentList: List<CommentListBean>? = null

    /**
     * A comment on a post.
     */
    class CommentListBean {
        //评论的uuid
        var uuid: String? = null
        var content: String? = null
        //评论人
        var nickName: String? = null
        var userId: String? = null
        //被回复人
        var repliedName: String? = null
        var repliedId: String? = null
        var createTime: String? = null
    }
}

/*
 * Base callbacks for the neighborhood list: liking, deleting a post, opening the bottom input,
 * publishing a comment and deleting one's own comment.
 */
package com.ralrotix.propertymanagement.ui.neighborhood.interfaces

import com.ralrotix.propertymanagement.ui.neighborhood.beans.CircleComment

interface DefaultCallback {

    //仅仅是点赞回调
    fun onPraiseCallback(position: Int, uuid: String)

    //点击了底部输入框
    fun onCommentCallback(comment: CircleComment)

    //仅仅做删除动态的回调
    fun onDeleteClick(position: Int, uuid: String)

    //从针对动态评论的列表布局中回调
    fun onPublishComment(comment: CircleComment)

    //删除本人评论，多个列表中的回调
    fun onDeleteCommentCallback(position: Int, uuid: String, commUuid: String)

}

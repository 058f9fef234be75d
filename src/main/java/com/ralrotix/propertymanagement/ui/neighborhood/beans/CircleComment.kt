package com.ralrotix.propertymanagement.ui.neighborhood.beans

/**********************************************
//   Des:评论实体
 **********************************************/
data class CircleComment(
    //评论内容
    var content: String?,
    //被评论人名称
    var repliedName: String?,
    //被评论人id
    var repliedId: String?,
    val uuid: String,
    val comUuid: String,
    val position: Int
)

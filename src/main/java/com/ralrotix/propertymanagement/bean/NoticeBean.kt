/*
 * Holds one notice record as an immutable data class; originator and username are typed Any, so
 * their shape is not fixed here.
 */
package com.ralrotix.propertymanagement.bean

data class NoticeBean(
    val adj: String,
    val content: String,
    val id: Int,
    val noticeType: Int,
    val originator: Any,
    val st: String,
    val status: Int,
    val statusDesc: String,
    val target: String,
    val time: String,
    val title: String,
    val type: Int,
    val userId: Int,
    val username: Any,
    val vid: Int
)

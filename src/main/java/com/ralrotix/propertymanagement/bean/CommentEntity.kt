/*
 * Holds one immutable fourteen-field record of strings and integers; as a data class it compares
 * by value and supports copy.
 */
package com.ralrotix.propertymanagement.bean

data class CommentEntity(
        val cnt: String,
        val createTime: String,
        val end: String,
        val es: String,
        val id: Int,
        val multi: Int,
        val num: Int,
        val res: String,
        val time: String,
        val title: String,
        val username: String,
        val viid: Int,
        val viides: String,
        val voted: Int
)

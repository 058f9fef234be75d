/*
 * Holds one suggestion with its user, village, message and attachment fields.
 */
package com.ralrotix.propertymanagement.bean

data class SuggestionsBean(
    val adj: String,
    val alias: String,
    val createTime: String,
    val delId: Int,
    val id: Int,
    val message: String,
    val phone: String,
    var reply: String?,
    val ruserId: Int,
    val tdes: String,
    val time: Long,
    val type: Int,
    val username: String,
    val villageId: Int,
    val adjUrl: String?
)

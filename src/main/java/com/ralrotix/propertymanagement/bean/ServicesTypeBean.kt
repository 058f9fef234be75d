/*
 * Holds one service type with its picture, name, flag and two timestamps.
 */
package com.ralrotix.propertymanagement.bean

data class ServicesTypeBean(
    val uuid: String,
    val createTime: Long,
    val updateTime: Long,
    val picture: String,
    val name: String,
    val flag: Int
)

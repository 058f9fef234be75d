package com.ralrotix.propertymanagement.bean.event

/**
 * 用于和小区切换传输数据的EventBus
 */
data class NeighborhoodEvernt<T>(val code: Int, val msg: String? , val data: T?)

package com.ralrotix.propertymanagement.bean.event

/**
 * 首页EventBus
 */
data class HomeEvent<T>(val code: Int, val msg: String?, val data: T?)

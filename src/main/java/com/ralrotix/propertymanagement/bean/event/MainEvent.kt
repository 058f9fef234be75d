package com.ralrotix.propertymanagement.bean.event

/**
 * 主页EventBus
 * msg
 * 返回提示
 */
data class MainEvent(val code: Int, val msg: String)

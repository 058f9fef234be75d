package com.ralrotix.propertymanagement.bean.event

/**
 * 登入EventBus
 * msg
 * 返回提示
 */
data class LoginEvent(var code: Int, var msg: String)

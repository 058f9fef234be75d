package com.ralrotix.propertymanagement.ui.notice

// 通知公告第一步接口(当前类型->以何下标进入第二个fragment)
interface Step1OnNextCallback {
    // 第一个fragment调用进入第二个fragment,传入参数
    fun secondStep(index: Int)
}

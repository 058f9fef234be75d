package com.ralrotix.propertymanagement.ui.notice

/**
 * 通知公告第二步接口(当前类型->选择的楼宇->选择的单元->选择的层->选择的房间->住户)
 */
interface Step2OnNextCallback {

    // 第二个fragment调用进入第三个fragment,传入参数
    fun thirdStep(index: Int, buildBean: String, unitBean: String, floorBean: String, houseBean: String, person: String)
}

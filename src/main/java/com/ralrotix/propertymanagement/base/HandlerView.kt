/*
 * Callbacks the presenter calls for a verification-code countdown's start, each second, and end.
 */
package com.ralrotix.propertymanagement.base

import com.haoge.easyandroid.mvp.MVPView

interface HandlerView : MVPView {
    /**
     * 获取验证码有时间间隔状态开始
     */
    fun getCodeBefor()

    fun getCoding(countdown: Int)

    /**
     * 获取验证码有时间间隔状态结束
     */
    fun getCodeAfter()

}

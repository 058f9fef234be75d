/*
 * Callbacks UserPresenter uses to push the score, profile, avatar path and logout into the user
 * screen.
 */
package com.ralrotix.propertymanagement.ui.user

import com.haoge.easyandroid.mvp.MVPView
import com.ralrotix.propertymanagement.bean.UserCenterBean

interface UserView : MVPView {

    /*
    赋值积分
     */
    fun setIntegral(score: Int)

    /*
     刷新界面
     */
    fun refreshView(userCenterBean: UserCenterBean)

    /**
     * 加载头像
     */
    fun loadHeadImg(imgPath: String)

    fun exit()

}

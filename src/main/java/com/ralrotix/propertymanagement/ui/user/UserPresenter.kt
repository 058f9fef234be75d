/*
 * Loads, shows and updates the signed-in user's profile for a UserView. Every request reads the
 * access token from the stored UserBean at call time and hands a BaseCallback to CloudDao. A
 * successful answer is pushed back to the view. An avatar change runs in two steps: uploadFile
 * returns the new avatar path, and updateUserInfo then stores it in the profile and shows it. Each
 * callback's onReQuest restarts its own request, and exitLogin leads to the view's exit.
 */
package com.ralrotix.propertymanagement.ui.user

import com.haoge.easyandroid.easy.EasyLog
import com.haoge.easyandroid.easy.EasySharedPreferences
import com.haoge.easyandroid.mvp.MVPPresenter
import com.ralrotix.propertymanagement.api.CloudDao
import com.ralrotix.propertymanagement.base.BaseCallback
import com.ralrotix.propertymanagement.base.BaseResult
import com.ralrotix.propertymanagement.bean.UserBean
import com.ralrotix.propertymanagement.bean.UserCenterBean
import com.ralrotix.propertymanagement.util.SpUtil
import java.io.File
import retrofit2.Call
import retrofit2.Response

/**
 * mView is kept as well as passed to MVPPresenter, so the callbacks can call the view directly.
 */
class UserPresenter(private val mView: UserView) : MVPPresenter<UserView>(mView) {

    /**
     * 获取用户信息
     */
    fun getUserInfo() {
        val userAccountBean = EasySharedPreferences.load(UserBean::class.java)
        CloudDao.queryUserInfo(userAccountBean.access_token,
                object : BaseCallback<BaseResult<UserCenterBean>>() {
                    override fun onSuccess(call: Call<BaseResult<UserCenterBean>>?, response: Response<BaseResult<UserCenterBean>>?) {
                        // A null response, a non-200 code or a message other than SUCCESS leaves
                        // the view unchanged, with no toast.
                        if (response == null) {
                            return
                        }
                        if (response.code() == 200) {
                            val result = response.body()
                            if (result.message == "SUCCESS") {
                                // Null data is skipped. Otherwise the view is refreshed first and
                                // the bean is then saved through SpUtil, which the fragment's
                                // settings return reads back.
                                result.data?.let {
                                    mView.refreshView(it)
                                    SpUtil.saveUserCenterBean(it)
                                }
                            }
                        }
                    }

                    override fun onFail(call: Call<BaseResult<UserCenterBean>>?, t: Throwable?) {
                        EasyLog.DEFAULT.e("queryUserInfo——onFail：" + t?.message)
                    }

                    // Restarts from the top, so the token is read from preferences again instead
                    // of being reused.
                    override fun onReQuest() {
                        getUserInfo()
                    }

                    override fun exitLogin() {
                        mView.exit()
                    }
                })
    }

    /**
     * 获取用户积分
     */
    fun queryIntegral() {
        val userAccountBean = EasySharedPreferences.load(UserBean::class.java)
        CloudDao.queryIntegral(userAccountBean.access_token,
                object : BaseCallback<BaseResult<Int>>() {
                    override fun onSuccess(call: Call<BaseResult<Int>>?, response: Response<BaseResult<Int>>?) {
                        if (response == null) {
                            return
                        }
                        if (response.code() == 200) {
                            val result = response.body()
                            if (result.message == "SUCCESS") {
                                // A SUCCESS answer with null data reports a score of 0.
                                mView.setIntegral(result.data ?: 0)
                            } else {
                                // Unlike getUserInfo, a non-SUCCESS answer here shows the server's
                                // error text.
                                mView.toastMessage(result.error)
                            }
                        }
                    }

                    override fun onFail(call: Call<BaseResult<Int>>?, t: Throwable?) {
                        // Cancels the call before logging the failure.
                        call?.cancel()
                        EasyLog.DEFAULT.e("queryIntegral——onFail：" + t?.message)
                    }

                    override fun onReQuest() {
                        queryIntegral()
                    }

                    override fun exitLogin() {
                        mView.exit()
                    }
                })
    }

    /**
     * 更新头像
     */
    fun uploadHeadImg(img: File) {
        // The loading dialog is hidden on every callback path: success, failure and exitLogin. A
        // retry shows it again.
        mView.showLoadingDialog()
        val userAccountBean = EasySharedPreferences.load(UserBean::class.java)
        CloudDao.uploadFile(userAccountBean.access_token, img,
                object : BaseCallback<BaseResult<Any>>() {
                    override fun onSuccess(call: Call<BaseResult<Any>>?, response: Response<BaseResult<Any>>?) {
                        mView.hideLoadingDialog()
                        if (response == null) {
                            return
                        }
                        if (response.code() == 200) {
                            val result = response.body()
                            // Only the message "FAIL" counts as an error; any other message goes
                            // on to the profile update.
                            if (result.message == "FAIL") {
                                mView.toastMessage(result.error)
                            } else {
                                result.data?.let {
                                    // Loads the stored profile, replaces its avatar with the path
                                    // the upload returned, and sends the whole bean to
                                    // updateUserInfo.
                                    val userCenterBean = EasySharedPreferences.load(UserCenterBean::class.java)
                                    userCenterBean.avatar = it as String
                                    updateUserInfo(userCenterBean)
                                }
                            }
                        }
                    }

                    override fun onFail(call: Call<BaseResult<Any>>?, t: Throwable?) {
                        EasyLog.DEFAULT.e("uploadFile——onFail：" + t?.message)
                        mView.hideLoadingDialog()
                    }

                    override fun onReQuest() {
                        uploadHeadImg(img)
                    }

                    override fun exitLogin() {
                        mView.hideLoadingDialog()
                        mView.exit()
                    }
                })
    }

    /**
     * 修改用户信息
     */
    private fun updateUserInfo(bean: UserCenterBean) {
        val userAccountBean = EasySharedPreferences.load(UserBean::class.java)
        CloudDao.updateUserInfo(userAccountBean.access_token, bean,
                object : BaseCallback<BaseResult<Any>>() {
                    override fun onSuccess(call: Call<BaseResult<Any>>?, response: Response<BaseResult<Any>>?) {
                        mView.hideLoadingDialog()
                        if (response == null) {
                            return
                        }
                        // A 200 answer whose message is not SUCCESS shows the server error. A
                        // non-200 code falls through both branches and does nothing.
                        if (response.code() == 200 && response.body().message != "SUCCESS") {
                            mView.toastMessage(response.body().error)
                        } else if (response.code() == 200) {
                            // Only HTTP 200 with message SUCCESS shows the new avatar and calls
                            // bean.apply(); other answers leave the view unchanged.
                            bean.avatar?.let {
                                mView.loadHeadImg(it)
                            }
                            bean.apply()
                        }
                    }

                    override fun onFail(call: Call<BaseResult<Any>>?, t: Throwable?) {
                        mView.hideLoadingDialog()
                        EasyLog.DEFAULT.e("updateUserInfo——onFail：" + t?.message)
                    }

                    // Retries with the same bean, so the avatar path from the upload is kept.
                    override fun onReQuest() {
                        updateUserInfo(bean)
                    }

                    override fun exitLogin() {
                        mView.hideLoadingDialog()
                        mView.exit()
                    }
                })
    }
}

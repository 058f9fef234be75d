/*
 * Validates login and password-reset input and sends it through CloudDao, with Retrofit callbacks
 * that report back to the LoginView. Both login paths, username with password and mobile with SMS
 * code, accept a reply only when the HTTP status is 200 and the body's message is "SUCCESS". They
 * then require the "property" role, copy the returned account fields into the UserBean persisted
 * by EasySharedPreferences, and replace the host activity with MainActivity. Password reset posts
 * a LoginEvent on the default EventBus when it succeeds. Input checks run in a fixed order, and
 * the first failure shows a toast and returns before any request is sent.
 */
package com.ralrotix.propertymanagement.ui.login

import android.content.Intent
import android.text.TextUtils

import cn.jpush.android.api.JPushInterface

import com.haoge.easyandroid.EasyAndroid
import com.haoge.easyandroid.easy.EasySharedPreferences
import com.ralrotix.propertymanagement.api.CloudDao
import com.ralrotix.propertymanagement.base.BaseResult
import com.ralrotix.propertymanagement.base.HandlerPresenter
import com.ralrotix.propertymanagement.base.errorText
import com.ralrotix.propertymanagement.bean.UserBean
import com.ralrotix.propertymanagement.bean.event.LoginEvent
import com.ralrotix.propertymanagement.ui.MainActivity
import com.ralrotix.propertymanagement.util.RegexUtil

import org.greenrobot.eventbus.EventBus

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Holds the view given to the constructor and passes it to HandlerPresenter; every callback below
 * reports through that same view and its hostActivity.
 */
class LoginPresenter(private val mView: LoginView) :
    HandlerPresenter<LoginView>(mView) {

    fun login(userName: String, password: String) {
        // Only emptiness is checked here, unlike the regex checks in the mobile flows, so any
        // non-empty username and password reach the server.
        if (TextUtils.isEmpty(userName)) {
            mView.toastMessage("用户名不能为空")
            return
        }
        if (TextUtils.isEmpty(password)) {
            mView.toastMessage("密码不能为空")
            return
        }
        CloudDao.login(userName, password, object : Callback<BaseResult<UserBean>> {
            // A network or conversion failure shows a toast with the throwable's message; with no
            // message the toast text ends in "null".
            override fun onFailure(call: Call<BaseResult<UserBean>>?, t: Throwable?) {
                mView.toastMessage("login——onFailure——${t?.message}")
            }

            override fun onResponse(
                call: Call<BaseResult<UserBean>>?,
                response: Response<BaseResult<UserBean>>?
            ) {
                if (response == null) return
                // Any status other than 200 falls through to the fixed wrong-credentials toast,
                // whatever the server sent.
                if (response.code() == 200) {
                    val result = response.body()!!
                    if (result.message == "SUCCESS") {
                        val userBean = result.data
                        if (userBean != null) {
                            // A successful account without the "property" role is not stored and
                            // only gets the dialog, so the stored user stays unchanged.
                            if (userBean.roles.contains("property")) {
                                // The stored UserBean is loaded and its fields overwritten one by
                                // one rather than replaced, then written back by apply(); isInit
                                // marks it as filled in.
                                val userObj = EasySharedPreferences.load(UserBean::class.java)
                                userObj.isInit = true
                                userObj.access_token = userBean.access_token
                                userObj.communityId = userBean.communityId
                                userObj.expires_in = userBean.expires_in
                                userObj.headImageUrl = userBean.headImageUrl
                                userObj.mobile = userBean.mobile
                                userObj.nickName = userBean.nickName
                                userObj.password = userBean.password
                                userObj.username = userBean.username
                                userObj.refresh_token = userBean.refresh_token
                                userObj.apply()
                                //启动推送
                                if (JPushInterface.isPushStopped(EasyAndroid.getApplicationContext())) {
                                    // Push is resumed only when it was stopped, then the alias is
                                    // set from the username just saved, so the alias follows the
                                    // account that logged in last.
                                    JPushInterface.resumePush(EasyAndroid.getApplicationContext())
                                }
                                //设置别名 "A_" + 用户名
                                JPushInterface.setAlias(mView.hostActivity, 100, "A_" + userObj.username)
                                // Starting MainActivity before finish() closes the login screen,
                                // so Back does not return to it after a successful login.
                                mView.hostActivity.startActivity(Intent(mView.hostActivity, MainActivity::class.java))
                                mView.hostActivity.finish()
                            } else {
                                mView.showDialog("此账号并无物业管理权限")
                            }
                        }
                    } else {
                        // A 200 reply whose message is not "SUCCESS" shows the server's error text
                        // instead of the fixed credentials message.
                        mView.toastMessage(result.error)
                    }
                    return
                } else {
                    mView.toastMessage("账号或密码错误")
                    return
                }
            }
        })
    }

    fun mobileLogin(mobile: String, smsCode: String) {

        // The regex check comes first and the emptiness check only picks the message: an empty
        // string gets the empty-number toast, and any other rejected value gets the format toast.
        if (!RegexUtil.checkPhoneNumber(mobile)) {
            if (TextUtils.isEmpty(mobile)) {
                mView.toastMessage("手机号码不能为空")
            } else {
                mView.toastMessage("手机号码格式不正确")
            }
            return
        }

        // SMS codes are checked the same way as the number: emptiness only chooses which of the
        // two toasts is shown after the regex rejects the code.
        if (!RegexUtil.checkSmgCode(smsCode)) {
            if (TextUtils.isEmpty(smsCode)) {
                mView.toastMessage("短信验证码不能为空")
            } else {
                mView.toastMessage("短信验证码长度有误")
            }
            return
        }

        // This reply is handled like the username login, except that push is neither resumed nor
        // given an alias.
        CloudDao.loginByMobile(mobile, smsCode, object : Callback<BaseResult<UserBean>> {
            override fun onFailure(call: Call<BaseResult<UserBean>>?, t: Throwable?) {
                mView.toastMessage("getCode——onFailure——${t?.message}")
            }

            override fun onResponse(
                call: Call<BaseResult<UserBean>>?,
                response: Response<BaseResult<UserBean>>?
            ) {
                if (response == null) return
                if (response.code() == 200) {
                    val result = response.body()!!
                    if (result.message == "SUCCESS") {
                        val userBean = result.data
                        if (userBean != null) {
                            if (userBean.roles.contains("property")) {
                                val userObj = EasySharedPreferences.load(UserBean::class.java)
                                userObj.isInit = true
                                userObj.access_token = userBean.access_token
                                userObj.communityId = userBean.communityId
                                userObj.expires_in = userBean.expires_in
                                // A null avatar URL in the reply leaves the stored one in place
                                // instead of clearing it.
                                if (userBean.headImageUrl != null) userObj.headImageUrl = userBean.headImageUrl
                                userObj.mobile = userBean.mobile
                                userObj.nickName = userBean.nickName
                                userObj.password = userBean.password
                                userObj.username = userBean.username
                                userObj.refresh_token = userBean.refresh_token
                                userObj.apply()
                                mView.hostActivity.startActivity(Intent(mView.hostActivity, MainActivity::class.java))
                                mView.hostActivity.finish()
                            } else {
                                mView.showDialog("此账号并无物业管理权限")
                            }
                        }
                    } else {
                        mView.toastMessage(result.error)
                    }
                } else {
                    mView.toastMessage("账号或密码错误")
                }


            }
        })

    }

    //重置密码
    fun restPassword(mobile: String, smsCode: String, password: String, confirmPassword: String) {

        // The checks run as mobile, password, confirmation, then SMS code; for example, a valid
        // number with password "" stops at the empty-password toast, and the SMS code is never
        // checked.
        if (!RegexUtil.checkPhoneNumber(mobile)) {
            if (TextUtils.isEmpty(mobile)) {
                mView.toastMessage("手机号码不能为空")
            } else {
                mView.toastMessage("手机号码格式不正确")
            }
            return
        }
        if (!RegexUtil.checkPassword(password)) {
            if (TextUtils.isEmpty(password)) {
                mView.toastMessage("密码不能为空")
                return
            } else {
                mView.toastMessage("创建密码：字母开头，6-11位")
                return
            }
        }
        // The confirmation is compared only after the password passes its regex; an empty
        // confirmation gets its own prompt instead of the mismatch toast.
        if (confirmPassword != password) {
            if (TextUtils.isEmpty(confirmPassword)) {
                mView.toastMessage("请再次确认密码")
                return
            } else {
                mView.toastMessage("两次密码输入不一致，请核对密码")
                return
            }
        }
        if (!RegexUtil.checkSmgCode(smsCode)) {
            if (TextUtils.isEmpty(smsCode)) {
                mView.toastMessage("短信验证码不能为空")
            } else {
                mView.toastMessage("短信验证码长度不正确")
            }
            return
        }

        // CloudDao takes the password before the SMS code, the reverse of this method's parameter
        // order.
        CloudDao.restPassword(
            mobile,
            password,
            smsCode,
            object : Callback<BaseResult<String>> {
                override fun onFailure(call: Call<BaseResult<String>>?, t: Throwable?) {
                    mView.toastMessage("restPassword——onFailure——${t?.message}")
                }

                override fun onResponse(
                    call: Call<BaseResult<String>>?,
                    response: Response<BaseResult<String>>?
                ) {
                    if (response == null) return
                    if (response.code() == 200) {
                        val result = response.body()!!
                        if (result.message == "SUCCESS") {
                            mView.toastMessage("密码修改成功")
                            // After the toast, a LoginEvent with code 0 and an empty string goes
                            // to the default EventBus; the fragment's back-to-login link posts the
                            // same event.
                            EventBus.getDefault().post(LoginEvent(0, ""))
                        } else {
                            mView.toastMessage(result.error)
                        }
                    } else {
                        // Non-200 responses here are parsed as BaseResult JSON, and the server's
                        // error text is shown, or the status when the body is not one. The login
                        // flows show a fixed message instead.
                        mView.toastMessage(response.errorText())
                    }
                }
            })

    }

}

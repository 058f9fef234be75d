/*
 * Validates a new contact number and SMS code and, when both pass, posts them with the stored
 * access token through CloudDao.updateContact. Only a 200 reply whose message is SUCCESS counts as
 * done: it toasts, hands the number back to the calling screen with RESULT_OK and finishes the
 * host activity. Other replies show their error text, while the BaseCallback retry and logout
 * hooks re-run sumbit or call the view's exit.
 */
package com.ralrotix.propertymanagement.ui.user

import android.app.Activity
import android.content.Intent
import android.text.TextUtils

import com.haoge.easyandroid.easy.EasyLog
import com.haoge.easyandroid.easy.EasySharedPreferences
import com.ralrotix.propertymanagement.api.CloudDao
import com.ralrotix.propertymanagement.base.BaseCallback
import com.ralrotix.propertymanagement.base.BaseResult
import com.ralrotix.propertymanagement.base.HandlerPresenter
import com.ralrotix.propertymanagement.base.errorText
import com.ralrotix.propertymanagement.bean.UserBean
import com.ralrotix.propertymanagement.util.RegexUtil

import retrofit2.Call
import retrofit2.Response

class ChangeContactPresenter(private val mView: ChangeContactView): HandlerPresenter<ChangeContactView>(mView) {


    fun sumbit(mobile: String, smsCode: String) {
        // The phone is checked before the SMS code, so at most one message appears per tap; when a
        // check fails, empty input gets the empty-field message and any other text gets the format
        // or length message.
        if (!RegexUtil.checkPhoneNumber(mobile))
            when {
                TextUtils.isEmpty(mobile) -> mView.toastMessage("手机号码不能为空")
                else -> mView.toastMessage("手机号码格式不正确")
            }
        else if (!RegexUtil.checkSmgCode(smsCode))
            when {
                TextUtils.isEmpty(smsCode) -> mView.toastMessage("短信验证码不能为空")
                else -> mView.toastMessage("短信验证码长度有误")
            }
        else {
            // The token is read from the stored UserBean at call time, so a retry picks up
            // whatever token is saved by then.
            CloudDao.updateContact(EasySharedPreferences
                    .load(UserBean::class.java).access_token, mobile, smsCode, object: BaseCallback<BaseResult<Any>>() {
                override fun onSuccess(call: Call<BaseResult<Any>>?, response: Response<BaseResult<Any>>?) {
                    response?.run {
                        when(code()) {
                            200 -> {
                                val result = body()
                                if (result.message == "SUCCESS") {
                                    mView.toastMessage("修改成功")
                                    // The calling screen reads the new number from the "mobile"
                                    // extra.
                                    mView.getHostActivity().setResult(Activity.RESULT_OK, Intent().putExtra("mobile", mobile))
                                    mView.getHostActivity().finish()
                                } else {
                                    mView.toastMessage(result.error)
                                }
                            }
                            else -> {
                                // Non-200 error bodies are parsed as a JSON BaseResult to get the
                                // error text; a body that is not one shows the status instead.
                                mView.toastMessage(errorText())
                            }
                        }
                    }
                }

                override fun onFail(call: Call<BaseResult<Any>>?, t: Throwable?) {
                    // Transport failures are only logged, and the screen stays as it is.
                    EasyLog.DEFAULT.e("updateContact——onFail：${t?.message}")
                }

                override fun onReQuest() {
                    // Re-enters sumbit with the same inputs, so validation runs again before the
                    // repeated request.
                    sumbit(mobile, smsCode)
                }

                override fun exitLogin() {
                    mView.exit()
                }

            })
        }
    }
}

/*
 * Submits real-name verification. The button reads the name and number fields and calls
 * CloudDao.authentication with the access token from the stored UserBean. isRepeat blocks further
 * taps until onSuccess or onFail clears it. A 200 response whose message is "SUCCESS" sets
 * realinfo to true in the stored UserCenterBean, returns RESULT_OK and finishes. Other responses
 * show a toast, and failures are only logged.
 */
package com.ralrotix.propertymanagement.ui.user

import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.haoge.easyandroid.easy.EasyLog
import com.haoge.easyandroid.easy.EasySharedPreferences
import com.ralrotix.propertymanagement.R
import com.ralrotix.propertymanagement.api.CloudDao
import com.ralrotix.propertymanagement.base.BaseActivity
import com.ralrotix.propertymanagement.base.BaseCallback
import com.ralrotix.propertymanagement.base.BaseResult
import com.ralrotix.propertymanagement.base.errorText
import com.ralrotix.propertymanagement.bean.UserBean
import com.ralrotix.propertymanagement.bean.UserCenterBean
import retrofit2.Call
import retrofit2.Response

class AuthenticationActivity : BaseActivity() {

    // 是否重复提交
    private var isRepeat = false

    /**
     * 填充布局
     */
    override fun initView() {
        initStatusBar()
        setContentView(R.layout.user_activity_authentication)

        findViewById<View>(R.id.certification_user_top_layout).findViewById<Toolbar>(R.id.tb_toolbar).let {
            initToolBar(it)
        }
        findViewById<View>(R.id.certification_user_top_layout).findViewById<TextView>(R.id.tv_title).let {
            it.text = "实名认证"
        }
    }

    override fun initEvent() {
        super.initEvent()

        findViewById<Button>(R.id.ll_btn_certification).setOnClickListener {
            // A tap while a request is pending does nothing; the flag is only cleared by the
            // callback.
            if (isRepeat) {
                return@setOnClickListener
            } else {
                isRepeat = true
                // Both fields are sent as typed; empty fields go out as empty strings.
                certification(findViewById<EditText>(R.id.ll_et_name).text.toString(),
                        findViewById<EditText>(R.id.ll_et_number).text.toString())
            }
        }
    }

    /**
     * 实名认证
     */
    private fun certification(name: String, number: String) {

        CloudDao.authentication(EasySharedPreferences.load(UserBean::class.java).access_token, name, number,
                object : BaseCallback<BaseResult<Any>>() {
                    override fun onSuccess(call: Call<BaseResult<Any>>?, response: Response<BaseResult<Any>>?) {
                        // Cleared first, so every later branch, including a null response, leaves
                        // the button usable again.
                        isRepeat = false
                        if (response != null) {
                            if (response.code() == 200) {
                                response.body().let {
                                    // Success depends on the body's message, not only the HTTP
                                    // status. A 200 response with any other message shows its
                                    // error text.
                                    if (it.message == "SUCCESS") {
                                        toastMessage("实名认证成功")
                                        // 修改用户信息 realinfo(是否实名)变为true
                                        val userCenterBean = EasySharedPreferences.load(UserCenterBean::class.java)
                                        userCenterBean.realinfo = true
                                        // Saves the updated UserCenterBean, so later loads of it
                                        // see the user as verified.
                                        userCenterBean.apply()

                                        // Lets an activity that started this one for a result tell
                                        // that verification succeeded.
                                        setResult(RESULT_OK)
                                        finish()
                                    } else {
                                        toastMessage(it.error)
                                    }
                                }
                            } else {
                                // For non-200 responses the error body is parsed as BaseResult so
                                // its error field can be shown; a body that is not one shows the
                                // status instead.
                                toastMessage(response.errorText())
                            }
                        }
                    }

                    override fun onFail(call: Call<BaseResult<Any>>?, t: Throwable?) {
                        // Failures reset the flag and log the throwable's message; the user sees
                        // no toast.
                        isRepeat = false
                        EasyLog.DEFAULT.e("authentication——onFail：${t?.message}")
                    }

                    // Repeats the request with the same name and number.
                    override fun onReQuest() {
                        certification(name, number)
                    }

                    override fun exitLogin() {
                        // Delegates to BaseActivity's exit().
                        exit()
                    }

                })
    }

    override fun initData() {

    }

}

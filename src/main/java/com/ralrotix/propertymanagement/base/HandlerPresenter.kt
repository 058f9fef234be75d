/*
 * Validates a phone number and image code, asks CloudDao to send a verification code, and on a
 * "SUCCESS" reply runs a one-second countdown on the main looper. The view gets getCodeBefor once,
 * then getCoding with each remaining second, then getCodeAfter. toastMessage carries every
 * validation, server and network error. removeHandler cancels pending ticks, and getImgCodePath
 * gives the image-code URL for this device.
 */
package com.ralrotix.propertymanagement.base

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import com.haoge.easyandroid.mvp.MVPPresenter
import com.ralrotix.propertymanagement.api.CloudDao
import com.ralrotix.propertymanagement.util.AppPhoneMgr
import com.ralrotix.propertymanagement.util.RegexUtil
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * V -> view 的意思
 *
 */
open class HandlerPresenter<V : HandlerView>(private val mView: V) : MVPPresenter<V>(mView) {
    /**
     * 获取验证码的倒计时
     */
    private val handler: Handler = object : Handler(Looper.getMainLooper()) {
        // Remaining seconds. It lives in the handler across runs and is reset to 60 only after the
        // final tick.
        var timeCount = 60
        @SuppressLint("SetTextI18n")
        override fun handleMessage(msg: Message?) {
            super.handleMessage(msg)
            // Example: ticks one second apart report 59 down to 0. One more tick then calls
            // getCodeAfter and does not repost, which ends the countdown.
            if (timeCount == 0) {
                mView.getCodeAfter()
                timeCount = 60
            } else {
                timeCount -= 1
                mView.getCoding(timeCount)
                // Message what 1 is the value removeHandler clears.
                this.sendEmptyMessageDelayed(1, 1000)
            }
        }
    }

    /**
     * 用户获取验证码
     *
     * @param mobile  手机号
     * @param imgCode 图形验证码
     */
    fun getCode(mobile: String, imgCode: String) {
        // The phone is checked before the image code. An empty value is only told apart from a
        // malformed one after the regex rejects it.
        if (!RegexUtil.checkPhoneNumber(mobile)) {
            if (TextUtils.isEmpty(mobile)) {
                mView.toastMessage("手机号码不能为空")
            } else {
                mView.toastMessage("手机号码格式不正确")
            }
        } else {
            if (!RegexUtil.checkImgCode(imgCode)) {
                if (TextUtils.isEmpty(imgCode)) {
                    mView.toastMessage("验证码不能为空")
                } else {
                    mView.toastMessage("验证码长度不正确")
                }
            } else {
                CloudDao.getCode(imgCode, mobile, object : Callback<BaseResult<String>?> {
                    override fun onResponse(
                        call: Call<BaseResult<String>?>?,
                        response: Response<BaseResult<String>?>?
                    ) {
                        response?.run {
                            when {
                                code() == 200 -> {
                                    val result = body()
                                    // Only a "SUCCESS" message starts the countdown; any other
                                    // message shows result.error instead.
                                    if (result!!.message == "SUCCESS") {
                                        mView.getCodeBefor()
                                        // The first tick arrives one second later, so the view
                                        // shows 59 first.
                                        handler.sendEmptyMessageDelayed(1, 1000)
                                    } else {
                                        mView.toastMessage(result.error)
                                    }
                                }
                                else -> {
                                    // Non-200 responses are parsed as a BaseResult JSON error
                                    // body; a body that is not one shows the status instead.
                                    mView.toastMessage(errorText())
                                }
                            }
                        }
                    }

                    override fun onFailure(call: Call<BaseResult<String>?>?, t: Throwable?) {
                        mView.toastMessage("getCode——onFailure——${t?.message}")
                    }

                })

            }
        }
    }

    /**
     * 释放 handler
     */
    fun removeHandler() {
        // Cancels queued ticks only; timeCount keeps its current value.
        handler.removeMessages(1)
    }


    /**
     * 获取图形验证码的路径
     */
    fun getImgCodePath(): String {

        // The path is appended directly to BASE_URL, with the host activity's device id as the
        // deviceId parameter.
        return CloudDao.BASE_URL + "code/image?deviceId=" + AppPhoneMgr.getInstance()
            .getDeviceId(mView.getHostActivity())
    }
}

/*
 * Shows the password-reset page: an image captcha, an SMS code button with a countdown, and
 * new-password fields. Click handlers read the text fields and pass them to the LoginPresenter,
 * while the LoginView callbacks getCodeBefor, getCoding and getCodeAfter set the SMS button's text
 * and enabled state. Posting a LoginEvent with code 0 asks the hosting activity to show the login
 * page.
 */
package com.ralrotix.propertymanagement.ui.login

import android.annotation.SuppressLint
import android.os.Bundle
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.ralrotix.propertymanagement.R
import com.ralrotix.propertymanagement.base.BaseFragment
import com.ralrotix.propertymanagement.bean.event.LoginEvent
import kotlinx.android.synthetic.main.fragment_forget.*
import org.greenrobot.eventbus.EventBus

/**
 * @描述: 忘记密码界面
 */
class ForgetFragment : BaseFragment(), LoginView {
    override fun getLayoutId(): Int {
        return R.layout.fragment_forget
    }

    private val mPresenter: LoginPresenter = LoginPresenter(this)

    override fun createPresenters(): Array<LoginPresenter> {
        return arrayOf(mPresenter)
    }

    override fun initPage(savedInstanceState: Bundle?) {
        // A captcha is loaded as the page opens, because getCode needs its typed text along with
        // the user name.
        refreshImgCode()
        forget_tv_smsCode.text = "点击获取"
    }

    override fun initEvent() {
        //刷新验证码
        forget_iv_code.setOnClickListener {
            refreshImgCode()
        }
        //获取验证码
        forget_tv_smsCode.setOnClickListener {
            mPresenter.getCode(forget_et_name.text.toString(), forget_et_imgCode.text.toString())
        }
        //重置密码
        ll_tv_retrieve.setOnClickListener {
            mPresenter.restPassword(forget_et_name.text.toString(), forget_et_smsCode.text.toString(), forget_et_password.text.toString(), forget_et_confirmPassword.text.toString())
        }
        //返回登录
        rl_tv_backLogin.setOnClickListener {
            EventBus.getDefault().post(LoginEvent(0, ""))
        }
    }

    @SuppressLint("SetTextI18n")
    override fun getCodeBefor() {
        forget_tv_smsCode.text = "60秒后重新获取"
        // The button stays disabled until getCodeAfter, so repeated taps cannot ask for another
        // code during the countdown.
        forget_tv_smsCode.isEnabled = false
    }

    @SuppressLint("SetTextI18n")
    override fun getCoding(countdown: Int) {
        forget_tv_smsCode.text = "${countdown}秒后重新获取"
    }

    override fun getCodeAfter() {
        forget_tv_smsCode.isEnabled = true
        forget_tv_smsCode.text = "点击获取"
    }

    //刷新验证码
    private fun refreshImgCode() {
        // Both caches are skipped, so each tap loads a new image from the captcha path instead of
        // showing the earlier one again.
        Glide.with(this)
                .load(mPresenter.getImgCodePath())
                .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true))
                .into(forget_iv_code)
    }
}

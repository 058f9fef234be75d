/*
 * Shows the mobile-and-SMS login form and passes input to a LoginPresenter that reports back
 * through the LoginView methods. The image code comes from a path the presenter supplies and is
 * loaded with Glide, with caching turned off. The SMS button changes its text and enabled state
 * through three overrides: disabled at sixty seconds, a per-second countdown, and re-enabled.
 * Links to other screens post LoginEvents on the default EventBus.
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

import kotlinx.android.synthetic.main.fragment_mobile.*

import org.greenrobot.eventbus.EventBus

class MobileFragment : BaseFragment(), LoginView {

    /**
     * One presenter is created with the fragment and returned by createPresenters; it holds this
     * fragment as its view.
     */
    private val mPresenter:LoginPresenter = LoginPresenter(this)

    override fun createPresenters(): Array<LoginPresenter> {
        return  arrayOf(mPresenter)
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_mobile
    }

    override fun initPage(savedInstanceState: Bundle?) {

        //刷新图片验证码
        refreshImgCode()

        mobile_tv_smsCode.text = "点击获取"

    }



    override fun onDestroy() {
        super.onDestroy()
        // The presenter's handler is removed when the fragment is destroyed.
        mPresenter.removeHandler()
    }

    override fun initEvent() {

        mobile_iv_code.setOnClickListener {

            refreshImgCode()

        }

        mobile_tv_smsCode.setOnClickListener {

            val phone = mobile_et_name.text.toString()

            val imgCode = mobile_et_imgCode.text.toString()

            // The typed phone number and image code go to the presenter.
            mPresenter.getCode(phone,imgCode)
        }

        ll_tv_mobile.setOnClickListener {

            val phone = mobile_et_name.text.toString()

            val smsCode = mobile_et_smsCode.text.toString()

            mPresenter.mobileLogin(phone,smsCode)

        }

        rl_tv_skipForgetByMobile.setOnClickListener {

            EventBus.getDefault().post(LoginEvent(2,""))

        }

        rl_tv_skipLogin.setOnClickListener {

            EventBus.getDefault().post(LoginEvent(0,""))

        }

    }

    /**
     * Disables the button, so no second request can start until getCodeAfter runs.
     */
    @SuppressLint("SetTextI18n")
    override fun getCodeBefor() {
        mobile_tv_smsCode.text = "60秒后重新获取"
        mobile_tv_smsCode.isEnabled = false
    }

    @SuppressLint("SetTextI18n")
    override fun getCoding(countdown: Int) {
        mobile_tv_smsCode.text = "${countdown}秒后重新获取"
    }

    /**
     * Restores the same text that initPage sets and enables the button again.
     */
    override fun getCodeAfter() {
        mobile_tv_smsCode.isEnabled = true
        mobile_tv_smsCode.text = "点击获取"
    }

    private fun refreshImgCode() {

        // Disk and memory caching are both skipped, so each refresh fetches the image again
        // instead of showing the old picture.
        Glide.with(this)
            .load(mPresenter.getImgCodePath())
            .apply(
                RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
            )
            .into(mobile_iv_code)

    }

}

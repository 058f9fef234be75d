/*
 * Shows the account login page. The login button passes the typed name and password to the
 * LoginPresenter, and two links post LoginEvent codes 1 and 2 so the hosting activity switches to
 * the mobile or forgotten-password page.
 */
package com.ralrotix.propertymanagement.ui.login

import android.os.Bundle
import com.ralrotix.propertymanagement.R
import com.ralrotix.propertymanagement.base.BaseFragment
import com.ralrotix.propertymanagement.bean.event.LoginEvent
import kotlinx.android.synthetic.main.fragment_login.*
import org.greenrobot.eventbus.EventBus

/**
 * @描述: 登录界面
 */
class LoginFragment : BaseFragment(), LoginView {
    override fun getLayoutId(): Int {
        return R.layout.fragment_login
    }

    private val mPresenter:LoginPresenter = LoginPresenter(this)

    override fun createPresenters(): Array<LoginPresenter> {
        return arrayOf(mPresenter)
    }

    override fun initPage(savedInstanceState: Bundle?) {

    }

    override fun initEvent() {
        //登录
        ll_tv_login.setOnClickListener {
            mPresenter.login(login_et_name.text.toString(),login_et_password.text.toString())
        }
        //跳转到手机页面
        rl_tv_skipMobile.setOnClickListener {
            EventBus.getDefault().post(
                    LoginEvent(1,""))
        }
        //忘记密码
        rl_tv_skipForgetByLogin.setOnClickListener {
            EventBus.getDefault().post(
                    LoginEvent(2,""))
        }
    }

    /**
     * These are empty because this page has no SMS code button for the LoginView countdown
     * callbacks to change.
     */
    override fun getCodeBefor() {
    }

    override fun getCoding(countdown: Int) {
    }

    override fun getCodeAfter() {
    }
}

/*
 * Hosts the login, mobile and forgotten-password fragments in one container and shows one at a
 * time. A page's index in fragments is also its tag and the code a LoginEvent carries, and the
 * back key returns to page 0 before leaving.
 */
package com.ralrotix.propertymanagement.ui.login

import android.annotation.SuppressLint
import android.support.v4.app.Fragment
import android.view.KeyEvent
import com.ralrotix.propertymanagement.R
import com.ralrotix.propertymanagement.base.BaseActivity
import com.ralrotix.propertymanagement.bean.event.LoginEvent
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * @描述: 登录界面
 */
class LoginActivity : BaseActivity() {
    //当前fragment的位置
    private var currentPosition: Int = 0

    private val fragments: MutableList<Fragment> = mutableListOf()

    override fun initView() {
        initStatusBar()
        setContentView(R.layout.activity_login)
        initFragment()
        showFragment(currentPosition)
    }

    override fun initData() {
    }

    @SuppressLint("CommitTransaction")
    private fun initFragment() {
        // After a re-creation the fragment manager holds the pages again under their tags.
        fragments.add(supportFragmentManager.findFragmentByTag("0") ?: LoginFragment())
        fragments.add(supportFragmentManager.findFragmentByTag("1") ?: MobileFragment())
        fragments.add(supportFragmentManager.findFragmentByTag("2") ?: ForgetFragment())
        val transaction = supportFragmentManager.beginTransaction()
        for (i in 0 until fragments.size) {
            // Pages found again by tag are already attached, so only new ones are added, each
            // tagged with its index.
            if (!fragments[i].isAdded) transaction.add(R.id.ll_fl_container, fragments[i], i.toString())
        }
        transaction.commit()
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // Back on any other page returns to the login page, and the key is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK && currentPosition != 0) {
            currentPosition = 0
            showFragment(currentPosition)
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun loginMsg(event: LoginEvent) {
        // The event code is used as the list index, so it must be 0, 1 or 2.
        showFragment(event.code)
    }

    @SuppressLint("CommitTransaction")
    private fun showFragment(position: Int) {
        currentPosition = position
        // Hiding all pages and then showing one leaves just that page visible;
        // commitAllowingStateLoss avoids an exception if the state is already saved.
        hideFragments()
        supportFragmentManager.beginTransaction().show(fragments[position]).commitAllowingStateLoss()
    }

    private fun hideFragments() {
        val transaction = supportFragmentManager.beginTransaction()
        for (fragment in fragments) {
            transaction.hide(fragment)
        }
        transaction.commitAllowingStateLoss()
    }
}

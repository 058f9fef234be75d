/*
 * Shows the about page. It inflates the layout, sets up the shared toolbar and title, and writes
 * the app's version name into the version text view.
 */
package com.ralrotix.propertymanagement.ui.user

import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.TextView
import com.ralrotix.propertymanagement.R
import com.ralrotix.propertymanagement.base.BaseActivity
import com.ralrotix.propertymanagement.util.AppPhoneMgr

/**
 * A static page: toolbar, title and the app's version. It loads no data.
 */
class AboutUsActivity : BaseActivity() {

    /**
     * 填充布局
     */
    override fun initView() {
        initStatusBar()
        setContentView(R.layout.activity_about_us)

        findViewById<View>(R.id.aboutUs_top_layout).findViewById<Toolbar>(R.id.tb_toolbar).let {
            initToolBar(it)
        }
        findViewById<View>(R.id.aboutUs_top_layout).findViewById<TextView>(R.id.tv_title).let {
            it.text = "关于我们"
        }
        // The version name comes from AppPhoneMgr for this context and is shown after the prefix
        // "版本 ". For example, version 1.2 is shown as "版本 1.2".
        findViewById<TextView>(R.id.aboutUs_tv_version).text = "版本 " + AppPhoneMgr.getInstance().getVersionName(this)

    }

    override fun initData() {
    }

}

/*
 * Settings screen that sends each row tap to its sub-screen and folds the results of the contact
 * and verification screens into its own result. The password screen is started without a request
 * code, so it never reaches onActivityResult and never marks the profile as changed. Logging out
 * needs no result at all: it broadcasts the exit event and opens login.
 */
package com.ralrotix.propertymanagement.ui.user

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.haoge.easyandroid.easy.EasySharedPreferences
import com.ralrotix.propertymanagement.R
import com.ralrotix.propertymanagement.base.BaseActivity
import com.ralrotix.propertymanagement.bean.UserCenterBean
import com.ralrotix.propertymanagement.ui.login.LoginActivity
import org.greenrobot.eventbus.EventBus

/**
 * Request codes that onActivityResult uses to tell which sub-screen answered, so the two values
 * must stay distinct.
 */
private const val REQ_CONTACT = 1
private const val REQ_AUTHENTICATION = 2

/**
 * Settings: change password, change contact phone, real-name verification, log out. Returns
 * RESULT_OK when the stored UserCenterBean changed, so UserFragment reloads it.
 */
class UserCenterActivity : BaseActivity() {

    override fun initView() {
        initStatusBar()
        setContentView(R.layout.activity_user_center)
        initToolBar(findViewById<View>(R.id.userCenter_top_layout).findViewById<Toolbar>(R.id.tb_toolbar))
        findViewById<View>(R.id.userCenter_top_layout).findViewById<TextView>(R.id.tv_title).text = "设置"
    }

    override fun initData() {
    }

    override fun initEvent() {
        super.initEvent()
        findViewById<TextView>(R.id.userCenter_tv_password).setOnClickListener {
            startActivity(Intent(this, PasswordActivity::class.java))
        }
        findViewById<TextView>(R.id.userCenter_tv_contact).setOnClickListener {
            startActivityForResult(Intent(this, ChangeContactActivity::class.java), REQ_CONTACT)
        }
        findViewById<TextView>(R.id.userCenter_tv_authentication).setOnClickListener {
            startActivityForResult(Intent(this, AuthenticationActivity::class.java), REQ_AUTHENTICATION)
        }
        findViewById<TextView>(R.id.userCenter_tv_logout).setOnClickListener {
            showCancelDialog("退出登录", "确定退出当前账号吗？", MaterialDialog.SingleButtonCallback { dialog, _ ->
                dialog.dismiss()
                // Same path as BaseActivity.exit(): every open screen resets the stored user and
                // village and finishes, then login opens.
                EventBus.getDefault().post("exit")
                // The application context is used so the start does not hang on this activity,
                // which the exit event posted just before is about to finish.
                startActivity(Intent(applicationContext, LoginActivity::class.java))
            })
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A sub-screen left with back or cancel returns RESULT_CANCELED, so nothing is stored and
        // this activity's own result stays unset.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        when (requestCode) {
            REQ_CONTACT -> {
                val mobile = data?.getStringExtra("mobile")
                // Without a mobile extra the stored bean is left as it is, but RESULT_OK is still
                // set below, so the caller reloads anyway.
                if (mobile != null) {
                    // The persisted bean is loaded, changed and applied, so UserFragment reads the
                    // new number when it reloads the bean after the RESULT_OK.
                    val bean = EasySharedPreferences.load(UserCenterBean::class.java)
                    bean.telephone = mobile
                    bean.apply()
                }
                setResult(Activity.RESULT_OK)
            }
            // AuthenticationActivity has already stored realinfo = true.
            REQ_AUTHENTICATION -> setResult(Activity.RESULT_OK)
        }
    }
}

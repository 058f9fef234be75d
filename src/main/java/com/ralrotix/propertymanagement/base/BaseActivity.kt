/*
 * Shared base for screens that act as MVP views. It fixes portrait orientation, routes network
 * changes into the overridable restStateLayout and showNetError hooks, and supplies toolbar,
 * status bar, dialog, loading and toast helpers. Network state reaches those hooks from two
 * sources: the system network callback and ConnectEvent posts on EventBus. A plain "exit" String
 * posted on EventBus makes each registered BaseActivity clear the stored login and village data
 * and finish, and exit() relies on this to log the user out.
 */
package com.ralrotix.propertymanagement.base

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager

import com.afollestad.materialdialogs.GravityEnum
import com.afollestad.materialdialogs.MaterialDialog
import com.haoge.easyandroid.easy.EasyLog
import com.haoge.easyandroid.easy.EasySharedPreferences
import com.haoge.easyandroid.easy.EasyToast
import com.haoge.easyandroid.mvp.MVPPresenter
import com.haoge.easyandroid.mvp.MVPView
import com.haoge.easyandroid.safeDismiss
import com.haoge.easyandroid.safeShow
import com.ralrotix.propertymanagement.bean.UserBean
import com.ralrotix.propertymanagement.bean.VillageBean
import com.ralrotix.propertymanagement.bean.event.ConnectEvent
import com.ralrotix.propertymanagement.ui.login.LoginActivity
import com.ralrotix.propertymanagement.util.StatusBarUtil

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Base screen. onCreate calls initView, initData, initEvent and checkNet in that order. The
 * activity stays registered with EventBus and its network callback from onCreate until onDestroy.
 */
abstract class BaseActivity : AppCompatActivity(), MVPView {

    /**
     * This is set only by initToolBar. The navigation click finishes the activity only if
     * initToolBar ran before initEvent, which means during initView.
     */
    private var mToolbar: Toolbar? = null

    /**
     * This becomes true on the first lost network and is never reset, so every later onAvailable
     * calls restStateLayout.
     */
    private var isLost = false
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * The dialog is built on first use, so a screen that never shows loading never creates a
     * ProgressDialog.
     */
    val progressDialog: Dialog by lazy {
        ProgressDialog(this).apply {
            setMessage("加载中...")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        EventBus.getDefault().register(this)
        initView()
        initData()
        initEvent()
        checkNet()
    }

    private fun checkNet() {
        // Below Lollipop no callback is registered and networkCallback stays null, so onDestroy
        // has nothing to unregister.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            val connectivityManager = getSystemService(android.content.Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // The callback object is kept through also, so onDestroy can unregister the same
            // instance that was requested.
            connectivityManager?.requestNetwork(NetworkRequest.Builder().build(), object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network?) {
                    super.onAvailable(network)
                    // The layout is reset only after a loss has been seen, so the onAvailable that
                    // arrives when the screen is first created does not reset it.
                    if (isLost) {
                        restStateLayout()
                    }
                }

                override fun onLost(network: Network?) {
                    super.onLost(network)
                    isLost = true
                    showNetError()
                }
            }.also { networkCallback = it })
        }
    }

    /**
     * 重置页面状态
     */
    open fun restStateLayout() {
        EasyLog.DEFAULT.e("BaseActivity-restStateLayout")
    }

    open fun showNetError() {}

    override fun getHostActivity(): Activity = this

    /**
     * Subclasses override this to supply presenters; the base supplies none.
     */
    open fun createPresenters(): Array<out MVPPresenter<*>>? {
        return null
    }

    open fun initEvent() {
        mToolbar?.setNavigationOnClickListener {
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        networkCallback?.let { (getSystemService(android.content.Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(it) }
    }

    abstract fun initView()

    abstract fun initData()

    //沉浸式状态栏标题栏
    fun initStatusBar() {
        // This runs only on API 23 and above. The final systemUiVisibility assignment replaces the
        // one made earlier, leaving the light-status-bar and fullscreen-layout flags set but not
        // LAYOUT_STABLE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.clearFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
            )
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT
            StatusBarUtil.FlymeSetStatusBarLightMode(window, true)
            StatusBarUtil.MIUISetStatusBarLightMode(this, true)
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

        }
    }

    // 初始化toolbar
    fun initToolBar(toolbar: Toolbar) {

        // This must run before setSupportActionBar, so the toolbar is already sized for the status
        // bar when it becomes the action bar.
        setStatusBarPaddingAndHeight(toolbar)
        // 将toolbar与ActionBar关联
        setSupportActionBar(toolbar)
        // 给左上角图标的左边加上一个返回的图标
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // 设置是否显示标题，之所以在上面设置标题是因为 toolbar 上的标题设置无效
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        mToolbar = toolbar

    }

    // 让toolbar全屏显示，并且距离顶部有格调，其实就是距离顶部加了一个 StatusPadding
    fun setStatusBarPaddingAndHeight(toolBar: View?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (toolBar != null) {
                val statusBarPadding = systemBarHeight
                // The top padding is replaced rather than added to, but the height grows on every
                // call. For example, with a 63 px status bar, a 150 px toolbar gets 63 px of top
                // padding and a height of 213 px, and a second call would make the height 276 px.
                toolBar.setPadding(toolBar.paddingLeft, statusBarPadding, toolBar.paddingRight, toolBar.paddingBottom)
                toolBar.layoutParams.height += statusBarPadding
            }
        }
    }

    // 获取状态栏的高度
    private val systemBarHeight: Int
        get() {
            // This reads the platform's status_bar_height dimension, in pixels, by resource name.
            val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
            return resources.getDimensionPixelSize(resourceId)
        }

    //关闭通用页面
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun exitApp(info: String?) {
        // Every String posted on EventBus reaches this method, but only "exit" acts. The stored
        // data is rewritten once by each open BaseActivity.
        if (info != null && info == "exit") {
            EasySharedPreferences.load(UserBean::class.java).apply {
                isInit = false
                apply()
            }
            EasySharedPreferences.load(VillageBean::class.java).apply {
                // The village selection is reset to -1, an empty name, position 0 and
                // non-administrator.
                villageId = -1
                villageName = ""
                position = 0
                isAdministrator = false
                apply()
            }
            finish()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onConnectivityChange(event: ConnectEvent) {
        // A true state restores the page, and a false state shows the network error, using the
        // same hooks as the system callback.
        if (event.state) {
            restStateLayout()
        } else {
            showNetError()
        }
    }

    /**
     * 隐藏系统键盘
     */
    fun hideInputMethod() {
        try {
            val v = window.currentFocus
            // When no view has focus, nothing is hidden.
            if (null != v) {
                val imm = getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(v.windowToken, 0)
            }
        } catch (e: Exception) {

        }
    }

    /**
     * 退出
     */
    fun exit() {
        MaterialDialog.Builder(this)
                .content("您的登录已超时，请重新登录")
                .positiveText("确定")
                .onPositive(MaterialDialog.SingleButtonCallback { dialog, _ ->
                    dialog.dismiss()
                    // The post comes from the main thread and exitApp is a MAIN-mode subscriber,
                    // so every open screen has cleared the data and is finishing before
                    // LoginActivity is started.
                    EventBus.getDefault().post("exit")
                    startActivity(Intent(applicationContext, LoginActivity::class.java))
                }).cancelable(true).canceledOnTouchOutside(false).show()
    }

    fun showDialog(title: String, content: String) {
        MaterialDialog.Builder(this)
                .title(title)
                .content(content)
                .positiveText("确定").onPositive(MaterialDialog.SingleButtonCallback { dialog, _ ->
                    dialog.dismiss()
                })
                .cancelable(true).canceledOnTouchOutside(false).show()
    }

    open fun showDialog(content: String) {
        // This delegates to the callback overload with a button that only dismisses the dialog.
        showDialog(content, MaterialDialog.SingleButtonCallback { dialog, _ ->
            dialog.dismiss()
        })
    }

    open fun showDialog(content: String, positiveCallback: MaterialDialog.SingleButtonCallback) {
        MaterialDialog.Builder(this)
                .content(content)
                .positiveText("确定").onPositive(positiveCallback)
                .cancelable(true).canceledOnTouchOutside(false).show()
    }

    //重要操作提示
    fun showCancelDialog(title: String, content: String, callback: MaterialDialog.SingleButtonCallback) {
        // The callback runs only for the positive button; no handler is attached to the cancel
        // button.
        MaterialDialog.Builder(this)
                .title(title)
                .titleGravity(GravityEnum.CENTER)
                .content(content)
                .positiveText("确定").onPositive(callback)
                .negativeText("取消")
                .cancelable(true).canceledOnTouchOutside(false).show()
    }

    override fun showLoadingDialog() {
        // Showing and hiding both act on the one lazily created dialog, so repeated show calls
        // reuse a single dialog.
        progressDialog.safeShow()
    }

    override fun hideLoadingDialog() {
        progressDialog.safeDismiss()
    }

    override fun toastMessage(message: String) {
        // Both toast overloads go through EasyToast.DEFAULT, one with text and one with a string
        // resource id.
        EasyToast.DEFAULT.show(message)
    }

    override fun toastMessage(resId: Int) {
        EasyToast.DEFAULT.show(resId)
    }

}

/*
 * Serves as the base for the app's fragments: it inflates the layout from getLayoutId and runs the
 * subclass hooks initPage, initData and initEvent once the activity exists. It then registers the
 * presenters from createPresenters with an MVPDispatcher, which receives the later lifecycle,
 * activity-result and save-state callbacks. As an MVPView it also offers a lazily built loading
 * dialog, toasts and confirmation dialogs. exit handles an expired login after the user confirms
 * its dialog: it opens LoginActivity, resets the stored UserBean and VillageBean and posts "exit"
 * on the default EventBus.
 */
package com.ralrotix.propertymanagement.base

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.afollestad.materialdialogs.GravityEnum
import com.afollestad.materialdialogs.MaterialDialog
import com.haoge.easyandroid.easy.EasySharedPreferences
import com.haoge.easyandroid.easy.EasyToast
import com.haoge.easyandroid.mvp.MVPDispatcher
import com.haoge.easyandroid.mvp.MVPPresenter
import com.haoge.easyandroid.mvp.MVPView
import com.haoge.easyandroid.safeDismiss
import com.haoge.easyandroid.safeShow
import com.ralrotix.propertymanagement.bean.UserBean
import com.ralrotix.propertymanagement.bean.VillageBean
import com.ralrotix.propertymanagement.ui.login.LoginActivity
import org.greenrobot.eventbus.EventBus

abstract class BaseFragment : Fragment(), MVPView {

    /**
     * Holds the presenters; they are added only in onActivityCreated, so lifecycle calls from
     * onStart on reach them, while nothing earlier does.
     */
    val mvpDispatcher = MVPDispatcher()

    /**
     * Built on first use with the host activity, so using it before the fragment is attached fails
     * in getHostActivity, an error showLoadingDialog discards; it is indeterminate and closes on
     * an outside touch.
     */
    val progressDialog: Dialog by lazy {
        MaterialDialog.Builder(hostActivity)
                .content("加载中...")
                .progress(true, 100, true)
                .canceledOnTouchOutside(true)
                .build()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(getLayoutId(), container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The three hooks run before presenters are registered, so presenters get their saved
        // state only after the page and events are set up.
        initPage(savedInstanceState)
        initData()
        initEvent()
        //↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓MVP关键代码 如果不需要MVP可去掉↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓
        val presenters = createPresenters()
        presenters?.apply {
            for (presenter in presenters) {
                mvpDispatcher.addPresenter(presenter)
            }
        }
        // Runs after registration so every presenter added above receives the saved bundle, which
        // is null on first creation.
        mvpDispatcher.dispatchOnRestoreInstanceState(savedInstanceState)
        //↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑MVP关键代码 如果不需要MVP可去掉↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑
    }

    override fun onStart() {
        super.onStart()
        //↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓MVP关键代码 如果不需要MVP可去掉↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓
        mvpDispatcher.dispatchOnStart()
        //↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑MVP关键代码 如果不需要MVP可去掉↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑
    }

    override fun onResume() {
        super.onResume()
        //↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓MVP关键代码 如果不需要MVP可去掉↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓
        mvpDispatcher.dispatchOnResume()
        //↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑MVP关键代码 如果不需要MVP可去掉↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑
    }

    override fun onPause() {
        super.onPause()
        //↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓MVP关键代码 如果不需要MVP可去掉↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓
        mvpDispatcher.dispatchOnPause()
        //↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑MVP关键代码 如果不需要MVP可去掉↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑
    }

    override fun onStop() {
        super.onStop()
        //↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓MVP关键代码 如果不需要MVP可去掉↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓
        mvpDispatcher.dispatchOnStop()
        //↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑MVP关键代码 如果不需要MVP可去掉↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑
    }

    override fun onDestroy() {
        super.onDestroy()
        //↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓MVP关键代码 如果不需要MVP可去掉↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓
        mvpDispatcher.dispatchOnDestroy()
        //↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑MVP关键代码 如果不需要MVP可去掉↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        //↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓MVP关键代码 如果不需要MVP可去掉↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓
        mvpDispatcher.dispatchOnActivityResult(requestCode, resultCode, data)
        //↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑MVP关键代码 如果不需要MVP可去掉↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        //↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓MVP关键代码 如果不需要MVP可去掉↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓
        mvpDispatcher.dispatchOnSaveInstanceState(outState)
        //↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑MVP关键代码 如果不需要MVP可去掉↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑
    }

    abstract fun getLayoutId(): Int

    abstract fun initPage(savedInstanceState: Bundle?)

    open fun initData() {

    }

    abstract fun initEvent()

    override fun getHostActivity(): Activity {
        // Throws a NullPointerException when the fragment is not attached to an activity.
        return activity!!
    }

    open fun createPresenters(): Array<out MVPPresenter<*>>? {
        return null
    }

    open fun showNetError() {

    }

    open fun restStateLayout()  {
    }


    fun showDialog(content: String) {
        showDialog(content, MaterialDialog.SingleButtonCallback { dialog, _ -> dialog.dismiss() })
    }

    /**
     * Returns the shown dialog so the caller can dismiss it; a back press cancels it but an
     * outside touch does not.
     */
    fun showDialog(content: String, positiveCallback: MaterialDialog.SingleButtonCallback): MaterialDialog {
        return MaterialDialog.Builder(activity!!)
                .content(content)
                .positiveText("确定")
                .onPositive(positiveCallback)
                .cancelable(true)
                .canceledOnTouchOutside(false)
                .show()
    }

    /**
     * Only the positive button runs callback; the negative button has no handler of its own.
     */
    fun showCancelDialog(title: String, content: String, callback: MaterialDialog.SingleButtonCallback) {
        MaterialDialog.Builder(activity!!)
                .title(title)
                .titleGravity(GravityEnum.CENTER)
                .content(content)
                .positiveText("确定")
                .onPositive(callback)
                .negativeText("取消")
                .cancelable(true)
                .canceledOnTouchOutside(false)
                .show()
    }

    fun exit() {
        MaterialDialog.Builder(context!!)
                .content("您的登录已超时，请重新登录")
                .positiveText("确定")
                .onPositive(MaterialDialog.SingleButtonCallback { dialog, _ ->
                    dialog.dismiss()
                    // The login screen is started and the stored data reset only inside the
                    // positive callback, so dismissing the dialog by back press leaves them
                    // unchanged.
                    val intent = Intent(activity!!.applicationContext, LoginActivity::class.java)
                    startActivity(intent)
                    val userBean:UserBean = EasySharedPreferences.load(UserBean::class.java)
                    userBean.isInit = false
                    userBean.apply()
                    val villageBean = EasySharedPreferences.load(VillageBean::class.java)
                    // Every VillageBean field shown is returned to -1, empty, 0 and false before
                    // apply() saves them.
                    villageBean.villageId = -1
                    villageBean.villageName = ""
                    villageBean.position = 0
                    villageBean.isAdministrator = false
                    villageBean.apply()
                    // Posts the plain String "exit" rather than an event class, so subscribers
                    // must compare the string to tell it apart.
                    EventBus.getDefault().post("exit")
                })
                .cancelable(true)
                .canceledOnTouchOutside(false).show()
    }

    override fun showLoadingDialog() {
        try {
            // Any exception from showing, including a failed lazy build, is discarded so the
            // caller continues.
            progressDialog.safeShow()
        } catch (e: Exception) {
        }
    }

    override fun hideLoadingDialog() {
        try {
            progressDialog.safeDismiss()
        } catch (e: Exception) {
        }
    }

    override fun toastMessage(message: String) {
        EasyToast.DEFAULT.show(message)
    }

    override fun toastMessage(resId: Int) {
        EasyToast.DEFAULT.show(resId)
    }

    // Support library 27.0.2 has none of these; the subclasses call them as later versions name them.
    fun requireView(): View = view!!

    fun requireContext(): Context = context!!

    fun requireActivity(): FragmentActivity = activity!!
}

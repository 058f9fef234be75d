/*
 * Shows the signed-in user's profile screen: avatar, nickname, phone, app version and links to the
 * repair, circle, about and update screens. initPage asks UserPresenter for the user info, and the
 * presenter pushes it back through refreshView and loadHeadImg. The avatar, nickname and settings
 * screens are opened for a result, and onActivityResult routes each answer by its request code.
 * Changing the avatar goes through the presenter's upload-then-update chain, which ends in
 * loadHeadImg. A network error layout is shown or hidden over the page, and its retry button
 * re-runs initPage.
 */
package com.ralrotix.propertymanagement.ui.user

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.content.ContextCompat
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.haoge.easyandroid.easy.EasyPermissions
import com.haoge.easyandroid.easy.EasySharedPreferences
import com.ralrotix.propertymanagement.R
import com.ralrotix.propertymanagement.base.BaseFragment
import com.ralrotix.propertymanagement.base.DialogActivity
import com.ralrotix.propertymanagement.base.TYPE_PHOTO
import com.ralrotix.propertymanagement.bean.UserCenterBean
import com.ralrotix.propertymanagement.ui.home.comment.CommentsActivity
import com.ralrotix.propertymanagement.ui.home.complaint_and_advice.ComplaintAndAdviceActivity
import com.ralrotix.propertymanagement.ui.home.repairs.RepairsActivity
import com.ralrotix.propertymanagement.ui.neighborhood.MyCircleActivity
import com.ralrotix.propertymanagement.util.AppPhoneMgr
import com.ralrotix.propertymanagement.util.NetWorkStateReceiver
import java.io.File
import org.lzh.framework.updatepluginlib.UpdateBuilder
import org.lzh.framework.updatepluginlib.impl.DefaultUpdateChecker
import org.lzh.framework.updatepluginlib.model.Update

/**
 * Request codes for the three screens opened for a result; onActivityResult tells their answers
 * apart by these values, so they must stay distinct.
 */
private const val REQ_DIALOG = 3
private const val REQ_SETTING = 4
private const val REQ_NICK = 5

/**
 * Acts as the UserView for UserPresenter. Every widget is found through view, so these methods
 * expect the fragment's layout to exist.
 */
class UserFragment : BaseFragment(), UserView {

    /**
     * Single presenter, built with this fragment as its view and handed back from
     * createPresenters.
     */
    private val mPresenter = UserPresenter(this)
    override fun createPresenters(): Array<UserPresenter> {
        return arrayOf(mPresenter)
    }

    /**
     * Also called with a null bundle from the retry button in showNetError, so each retry requests
     * the user info again and rebuilds the version text.
     */
    override fun initPage(savedInstanceState: Bundle?) {
        mPresenter.getUserInfo()
        //适配更新按钮
        val versionText = "当前 " + AppPhoneMgr.getInstance().getVersionName(context)
        val spanny = SpannableString(versionText)
        // The prefix before the version name is two characters plus a space, so the colour span
        // starts at index 3 and covers only the version name, e.g. "1.2.0" in a text of length 8.
        spanny.setSpan(ForegroundColorSpan(ContextCompat.getColor(hostActivity, R.color.colorCyan)), 3, spanny.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val textview = view.findViewById<TextView>(R.id.rl_tv_update)
        textview.text = spanny
    }

    override fun initEvent() {
        view.findViewById<ImageView>(R.id.rl_iv_headImg).setOnClickListener {
            // The avatar dialog (type TYPE_PHOTO) is started only from the permission callback.
            // activity!! throws if the fragment is detached.
            EasyPermissions.create(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
                    .callback {
                        // The picked image path comes back under REQ_DIALOG and is uploaded from
                        // onActivityResult.
                        startActivityForResult(Intent(context, DialogActivity::class.java).putExtra("type", TYPE_PHOTO), REQ_DIALOG)
                    }.request(activity!!)
        }
        view.findViewById<TextView>(R.id.user_rl_tv_name).setOnClickListener {
            // Passes the nickname currently on screen; the edited value returns under REQ_NICK.
            startActivityForResult(Intent(context, NickNameActivity::class.java).putExtra("nickname", view.findViewById<TextView>(R.id.user_rl_tv_name).text.toString()), REQ_NICK)
        }
        view.findViewById<ImageView>(R.id.rl_iv_setting).setOnClickListener {
            // On return under REQ_SETTING the page is redrawn from the stored UserCenterBean.
            startActivityForResult(Intent(context, UserCenterActivity::class.java), REQ_SETTING)
        }
        //维修
        view.findViewById<RelativeLayout>(R.id.rlay_repair).setOnClickListener {
            startActivity(Intent(context, RepairsActivity::class.java).putExtra("data", true))
        }
        //交流
        view.findViewById<RelativeLayout>(R.id.rlay_communication).setOnClickListener {
            startActivity(Intent(context, MyCircleActivity::class.java))
        }
        //投诉
        view.findViewById<RelativeLayout>(R.id.rlay_complaints).setOnClickListener {
            startActivity(Intent(context, ComplaintAndAdviceActivity::class.java))
        }
        //关于我们
        view.findViewById<RelativeLayout>(R.id.rlay_about).setOnClickListener {
            startActivity(Intent(context, AboutUsActivity::class.java))
        }
        //物业评价
        view.findViewById<RelativeLayout>(R.id.rlay_vote).setOnClickListener {
            startActivity(Intent(context, CommentsActivity::class.java))
        }
        //隐藏物业评价
        view.findViewById<RelativeLayout>(R.id.rlay_vote).visibility = View.GONE
        //隐藏投诉模块
        view.findViewById<RelativeLayout>(R.id.rlay_complaints).visibility = View.GONE
        //更新
        view.findViewById<RelativeLayout>(R.id.rlay_update).setOnClickListener {
            // Uses the default update check but adds a toast when it reports no newer version.
            UpdateBuilder.create().setUpdateChecker(object : DefaultUpdateChecker() {
                override fun check(update: Update?): Boolean {
                    // A false result from the default check shows the "latest version" toast; the
                    // returned value tells the update builder whether to go on.
                    if (!super.check(update)) {
                        toastMessage("你的应用为最新版本")
                    }
                    return super.check(update)
                }
            }).check()
        }
    }

    @SuppressLint("SetTextI18n")
    override fun refreshView(userCenterBean: UserCenterBean) {
        // A null avatar leaves the current image as it is, while the name and phone are always
        // overwritten.
        userCenterBean.avatar?.let { loadHeadImg(it) }
        view.findViewById<TextView>(R.id.user_rl_tv_name).text = userCenterBean.nickName
        view.findViewById<TextView>(R.id.rl_tv_mobile).text = "电话:" + userCenterBean.telephone
    }

    override fun loadHeadImg(imgPath: String) {
        // context!! throws if the fragment is no longer attached. The circular crop is applied
        // before the drawable reaches the target.
        Glide.with(context!!)
                .load(imgPath)
                .apply(RequestOptions().circleCrop())
                .into(object : SimpleTarget<Drawable>() {
                    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                        // The image view is looked up only when the image is ready, so the view
                        // must still exist at that moment.
                        view.findViewById<ImageView>(R.id.rl_iv_headImg).setImageDrawable(resource)
                    }
                })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK answers are handled; cancelled screens change nothing.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                REQ_DIALOG -> {
                    // Without an intent no upload starts; otherwise the "result" extra is the
                    // local image path handed to the presenter.
                    if (data != null) {
                        val resultPath = data.getStringExtra("result")
                        mPresenter.uploadHeadImg(File(resultPath))
                    }
                }
                REQ_SETTING -> {
                    // Reads the bean from EasySharedPreferences instead of the intent, so the page
                    // shows whatever is stored there.
                    refreshView(EasySharedPreferences.load(UserCenterBean::class.java))
                }
                REQ_NICK -> {
                    // A missing intent gives null, which leaves the name view empty.
                    val nick = data?.getStringExtra("nick")
                    view.findViewById<TextView>(R.id.user_rl_tv_name).text = nick
                }
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_user
    }

    /**
     * Left empty: this page has no score display.
     */
    override fun setIntegral(score: Int) {
    }

    /**
     * 重置页面
     */
    override fun restStateLayout() {
        // Posted to the main looper so the view change runs on the UI thread whatever thread calls
        // it. The retry listener is removed at the same time.
        super.restStateLayout()
        Handler(Looper.getMainLooper()).post {
            view.findViewById<View>(R.id.userLayout_error_layout).visibility = View.GONE
            view.findViewById<View>(R.id.userLayout_error_layout).findViewById<Button>(R.id.retry)
                    .setOnClickListener(null)
        }
    }

    /**
     * 显示网络错误
     */
    override fun showNetError() {
        super.showNetError()
        // Skipped when the fragment has no view. The retry button re-runs initPage to request the
        // data again.
        view?.post {
            view.findViewById<View>(R.id.userLayout_error_layout).visibility = View.VISIBLE
            view.findViewById<View>(R.id.userLayout_error_layout).findViewById<Button>(R.id.retry)
                    .setOnClickListener {
                        initPage(null)
                    }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        //网络未链接
        if (!NetWorkStateReceiver.isConnected(hostActivity)) {
            showNetError()
        }
    }

}

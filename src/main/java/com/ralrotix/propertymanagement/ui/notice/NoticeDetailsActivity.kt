/*
 * Shows the details of one notice, picked by the "id" intent extra, and lets the user delete it.
 * initView builds the layout and registers the activity as the ImageWatcher loader. initData
 * fetches the notice and fills the title, date, content and a nine-grid of attachment images.
 * Tapping a grid image opens the watcher, which calls back into load to fetch each bitmap.
 * initEvent wires the toolbar's right menu to a confirm dialog that leads to deleteNotice. On
 * success, deleteNotice returns RESULT_OK to the caller and closes the screen.
 */
package com.ralrotix.propertymanagement.ui.notice

import android.app.Activity
import android.content.Context
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import ch.ielse.view.imagewatcher.ImageWatcher

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.haoge.easyandroid.easy.EasyLog
import com.haoge.easyandroid.easy.EasySharedPreferences
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.ralrotix.propertymanagement.R
import com.ralrotix.propertymanagement.api.CloudDao
import com.ralrotix.propertymanagement.base.BaseActivity
import com.ralrotix.propertymanagement.base.BaseCallback
import com.ralrotix.propertymanagement.base.BaseResult
import com.ralrotix.propertymanagement.bean.NoticeBean
import com.ralrotix.propertymanagement.bean.UserBean
import com.ralrotix.propertymanagement.ui.neighborhood.adapter.NineImageAdapter
import com.ralrotix.propertymanagement.ui.neighborhood.others.GlideSimpleTarget
import com.ralrotix.propertymanagement.ui.neighborhood.utils.Utils
import com.ralrotix.propertymanagement.ui.neighborhood.widgets.NineGridView

import kotlinx.android.synthetic.main.activity_notice_details.*

import retrofit2.Call
import retrofit2.Response

/**
 * 通知公告详情Activity
 * 入参：通知公告id
 */
class NoticeDetailsActivity : BaseActivity(), ImageWatcher.Loader {

    /**
     * ImageWatcher calls this for each URL it displays. Glide decodes the URL as a bitmap, and
     * GlideSimpleTarget passes the result to the watcher's callback lc. A null context throws at
     * the !! assertion.
     */
    override fun load(context: Context?, url: String?, lc: ImageWatcher.LoadCallback?) {
        Glide.with(context!!)
            .asBitmap()
            .load(url)
            .into(GlideSimpleTarget(lc))
    }

    /**
     * setContentView has to run before any synthetic noticeDetails_* view is touched, both here
     * and in initData and initEvent. Registering the loader here is what lets the watcher, opened
     * from the grid click, load its images.
     */
    override fun initView() {
        initStatusBar()
        setContentView(R.layout.activity_notice_details)
        initToolBar(noticeDetails_top_layout.findViewById<Toolbar>(R.id.tb_toolbar))
        //标题+副标题
        noticeDetails_top_layout.findViewById<TextView>(R.id.tv_title).text = "通知公告详情"
        //右菜单设置
        noticeDetails_top_layout.findViewById<TextView>(R.id.tv_rightmenu).text = "删除"
        // The right menu starts hidden in the shared toolbar layout. It is shown as the delete
        // action, and initEvent attaches its click handler.
        noticeDetails_top_layout.findViewById<TextView>(R.id.tv_rightmenu).visibility = View.VISIBLE

        //状态栏适配
        noticeDetails_image_watcher.setTranslucentStatus(Utils.calcStatusBarHeight(this))
        //添加error图片
        noticeDetails_image_watcher.setErrorImageRes(R.mipmap.error_picture)
        //加载网络图片工具类
        noticeDetails_image_watcher.setLoader(this)
    }

    /**
     * The loading dialog stays up until one of the callbacks hides it: success, failure or forced
     * logout. If the intent has no "id" extra, -1 is sent as the notice id.
     */
    override fun initData() {
        showLoadingDialog()
        CloudDao.queryNoticeDetails(
            EasySharedPreferences.load(UserBean::class.java).access_token,
            intent.getIntExtra("id", -1),
            object : BaseCallback<BaseResult<NoticeBean>>() {
                override fun onSuccess(
                    call: Call<BaseResult<NoticeBean>>?,
                    response: Response<BaseResult<NoticeBean>>?
                ) {
                    hideLoadingDialog()
                    // Only an HTTP 200 response whose body message equals "SUCCESS" fills the
                    // views. A 200 response with another message toasts result.error. Any other
                    // HTTP code leaves the screen as it is.
                    if (response?.code() == 200) {
                        val result = response.body()
                        if (result.message == "SUCCESS") {
                            noticeDetails_tv_title.text = result.data?.title
                            noticeDetails_tv_date.text = "发布日志：${result.data?.time}"
                            noticeDetails_tv_content.text = result.data?.content
                            // adj holds attachment paths joined by commas. For example,
                            // "a.jpg,,b.jpg" splits into three parts, and the empty middle part is
                            // skipped below, which gives two image URLs. A null adj skips the grid
                            // entirely. An empty adj yields an empty list and an empty grid.
                            val list = result.data?.adj?.split(",")
                            if (list != null) {
                                //拼接附件图片地址
                                val mList = ArrayList<String>()
                                list.forEach {
                                    if (it.isNotEmpty()) {
                                        mList.add(
                                            "http://mjbase.example/ci/user/img/dl?path=" +
                                                    "$it&type=2"
                                        )
                                    }
                                }
                                //展示九宫格图片布局
                                val adapter = NineImageAdapter(
                                    this@NoticeDetailsActivity,
                                    RequestOptions().centerCrop(),
                                    DrawableTransitionOptions.withCrossFade(),
                                    mList
                                )
                                // mList is shared by the grid adapter and the click handler, so
                                // the index of a grid cell matches the index of its URL in the
                                // watcher.
                                noticeDetails_nine_grid_view.adapter = adapter
                                //监听点击图片
                                noticeDetails_nine_grid_view.setOnImageClickListener(object :
                                    NineGridView.OnImageClickListener {
                                    // The tapped ImageView becomes the watcher's start image. All
                                    // grid image views and the full URL list are passed along, so
                                    // the user can page through every attachment. The watcher then
                                    // loads each image through load().
                                    override fun onImageClick(position: Int, view: View?) {
                                        noticeDetails_image_watcher.show(
                                            view as ImageView,
                                            noticeDetails_nine_grid_view.imageViews,
                                            mList
                                        )
                                    }
                                })
                            }
                        } else {
                            // The server's error text is shown directly as the toast.
                            toastMessage(result.error)
                        }
                    }
                }

                // A failed call cancels the request, hides the loading dialog and only logs the
                // error. No error layout is shown from here.
                override fun onFail(call: Call<BaseResult<NoticeBean>>?, t: Throwable?) {
                    call?.cancel()
                    hideLoadingDialog()
                    EasyLog.DEFAULT.e("queryNoticeDetails--onFail" + t?.message)
                }

                // Retrying re-runs the whole of initData, including showing the loading dialog
                // again.
                override fun onReQuest() {
                    initData()
                }

                // The loading dialog is hidden before exit() so that it does not outlive the
                // screen.
                override fun exitLogin() {
                    hideLoadingDialog()
                    exit()
                }
            }
        )
    }

    /**
     * Extends the base error handling by also showing this screen's own error layout.
     * restStateLayout hides that layout again.
     */
    override fun showNetError() {
        super.showNetError()
        noticeDetails_layout_error.visibility = View.VISIBLE
    }

    override fun restStateLayout() {
        super.restStateLayout()
        noticeDetails_layout_error.visibility = View.GONE
    }

    override fun initEvent() {
        super.initEvent()
        //toolbar右菜单点击事件监听，删除通知公告
        noticeDetails_top_layout.findViewById<TextView>(R.id.tv_rightmenu).setOnClickListener {
            // Only the positive button leads to deleteNotice. Dismissing the dialog or pressing
            // any other button does nothing.
            showCancelDialog("温馨提示", "确认删除本条通知公告",
                MaterialDialog.SingleButtonCallback { _, which ->
                    if (DialogAction.POSITIVE == which) {
                        deleteNotice()
                    }

                })
        }
    }

    /**
     * 删除本条通知公告
     */
    fun deleteNotice() {
        // The same "id" extra as in initData is sent here, but as a string, so a missing extra
        // sends "-1". No loading dialog is shown for this request.
        CloudDao.deleteNotice(
            EasySharedPreferences.load(UserBean::class.java).access_token,
            intent.getIntExtra("id", -1).toString(),
            object : BaseCallback<BaseResult<Any>>() {
                override fun onSuccess(
                    call: Call<BaseResult<Any>>?,
                    response: Response<BaseResult<Any>>?
                ) {
                    if (response?.code() == 200) {
                        val result = response.body()
                        if (result.message == "SUCCESS") {
                            toastMessage("删除成功")
                            // The result is set before finish() so that the calling screen
                            // receives RESULT_OK, for example to refresh its list. A failed delete
                            // keeps the activity open.
                            this@NoticeDetailsActivity.setResult(Activity.RESULT_OK)
                            this@NoticeDetailsActivity.finish()
                        } else {
                            toastMessage("删除失败：" + result.error)
                        }
                    }
                }

                // A failure is only logged, and the user sees no message.
                override fun onFail(call: Call<BaseResult<Any>>?, t: Throwable?) {
                    call?.cancel()
                    EasyLog.DEFAULT.e("deleteNotice--onFail:${t?.message}")
                }

                // Retrying calls deleteNotice again with the same id, without asking for
                // confirmation again.
                override fun onReQuest() {
                    deleteNotice()
                }

                override fun exitLogin() {
                    exit()
                }
            }
        )
    }
}

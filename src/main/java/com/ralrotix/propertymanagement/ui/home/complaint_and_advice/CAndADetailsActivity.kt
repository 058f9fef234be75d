/*
 * Shows one complaint or suggestion and lets the user post a reply to it. initView builds the
 * static screen and sets this activity as the image viewer's loader. initData fetches the record
 * by the "id" intent extra and passes it to loadBean, which fills the views and then keeps it in
 * mBean. A reply from submitReply is written into mBean, and loadBean runs again so the screen
 * switches to the replied layout without a new fetch.
 */
package com.ralrotix.propertymanagement.ui.home.complaint_and_advice

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import ch.ielse.view.imagewatcher.ImageWatcher

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.haoge.easyandroid.easy.EasyLog
import com.haoge.easyandroid.easy.EasySharedPreferences
import com.ralrotix.propertymanagement.R
import com.ralrotix.propertymanagement.api.CloudDao
import com.ralrotix.propertymanagement.base.BaseActivity
import com.ralrotix.propertymanagement.base.BaseCallback
import com.ralrotix.propertymanagement.base.BaseResult
import com.ralrotix.propertymanagement.bean.SuggestionsBean
import com.ralrotix.propertymanagement.bean.UserBean
import com.ralrotix.propertymanagement.bean.VillageBean
import com.ralrotix.propertymanagement.ui.neighborhood.adapter.NineImageAdapter
import com.ralrotix.propertymanagement.ui.neighborhood.others.GlideSimpleTarget
import com.ralrotix.propertymanagement.ui.neighborhood.utils.Utils
import com.ralrotix.propertymanagement.ui.neighborhood.widgets.NineGridView

import kotlinx.android.synthetic.main.activity_cand_adetails.*

import retrofit2.Call
import retrofit2.Response

class CAndADetailsActivity : BaseActivity(), ImageWatcher.Loader {
    /**
     * The last record shown; submitReply updates its reply in place, so it stays null until the
     * first fetch succeeds.
     */
    private var mBean: SuggestionsBean? = null
    override fun initView() {
        initStatusBar()
        setContentView(R.layout.activity_cand_adetails)
        initToolBar(cAndADetails_top_layout.findViewById<Toolbar>(R.id.tb_toolbar))
        // Generic title for now; loadBean replaces it once the record's type is known.
        cAndADetails_top_layout.findViewById<TextView>(R.id.tv_title).text = "详情"
        cAndADetails_tv_des.text = EasySharedPreferences.load(VillageBean::class.java).villageName
        // Passes the status bar height so the full-screen image viewer can allow for a translucent
        // status bar.
        cAndADetails_image_watcher.setTranslucentStatus(Utils.calcStatusBarHeight(this))
        cAndADetails_image_watcher.setErrorImageRes(R.mipmap.error_picture)
        cAndADetails_image_watcher.setLoader(this)
    }

    override fun initData() {
        showLoadingDialog()
        // A missing "id" extra falls back to -1, which is sent to the server as is.
        CloudDao.queryComplaintAndAdviceDetails(EasySharedPreferences.load(UserBean::class.java).access_token, intent.getIntExtra("id", -1), object : BaseCallback<BaseResult<SuggestionsBean>>() {
            override fun onSuccess(call: Call<BaseResult<SuggestionsBean>>?, response: Response<BaseResult<SuggestionsBean>>?) {
                hideLoadingDialog()
                // When the status is not 200, the dialog is closed and nothing is shown or logged.
                if (response?.code() == 200) {
                    val result = response.body()
                    if (result.message == "SUCCESS") {
                        result.data?.let {
                            // loadBean runs before mBean is set, but mBean is only read when a
                            // reply is submitted, which needs a later click.
                            loadBean(it)
                            mBean = it
                        }
                    } else
                        toastMessage(result.error)
                }
            }

            override fun onFail(call: Call<BaseResult<SuggestionsBean>>?, t: Throwable?) {
                hideLoadingDialog()
                call?.cancel()
                EasyLog.DEFAULT.e("queryComplaintAndAdviceDetails--onFail:${t?.message}")
            }

            // Retries the whole fetch, which also shows the loading dialog again.
            override fun onReQuest() {
                initData()
            }

            override fun exitLogin() {
                hideLoadingDialog()
                exit()
            }
        })
    }

    /**
     * Called by the image viewer for each URL; Glide decodes it to a bitmap and GlideSimpleTarget
     * passes the result to the viewer's callback.
     */
    override fun load(context: Context?, url: String?, lc: ImageWatcher.LoadCallback?) {
        context?.run {
            Glide.with(this).asBitmap().load(url).into(GlideSimpleTarget(lc))
        } ?: throw NullPointerException()
    }

    @SuppressLint("SetTextI18n")
    private fun loadBean(bean: SuggestionsBean) {
        // Only type 0 counts as a complaint; every other value, null included, is treated as a
        // suggestion.
        if (bean.type == 0) {
            cAndADetails_iv_type.setImageResource(R.mipmap.suggestions_complaint)
            cAndADetails_top_layout.findViewById<TextView>(R.id.tv_title).text = "投诉详情"
        } else {
            cAndADetails_iv_type.setImageResource(R.mipmap.suggestions_advice)
            cAndADetails_top_layout.findViewById<TextView>(R.id.tv_title).text = "建议详情"
        }
        cAndADetails_tv_date.text = bean.createTime
        cAndADetails_tv_applicant.text = "发布人：${bean.username}"
        cAndADetails_tv_contact.text = "手机号：${bean.phone}"
        cAndADetails_tv_phoneCall.setOnClickListener {
            // ACTION_DIAL only opens the dialer with the number filled in, so no call permission
            // is needed.
            startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${bean.phone}")))
        }
        cAndADetails_tv_msg.text = bean.message
        // Attachments come as a comma-separated list of image URLs
        if (!TextUtils.isEmpty(bean.adjUrl?.trim())) {
            val list = mutableListOf<String>()
            // The block returns true whenever adjUrl is non-null. For example, "a.jpg, ,b.jpg"
            // splits into three entries, and the blank middle one is then dropped, leaving two
            // URLs.
            if (bean.adjUrl?.split(",")?.run {
                        list.addAll(this)
                        true
                    } == true) {
                val urls = list.filter {
                    !TextUtils.isEmpty(it.trim())
                }
                cAndADetails_nine_grid_view.setAdapter(NineImageAdapter(
                        this,
                        RequestOptions().centerCrop(), DrawableTransitionOptions.withCrossFade(), urls))
                cAndADetails_nine_grid_view.setOnImageClickListener(object : NineGridView.OnImageClickListener {
                    override fun onImageClick(i: Int, v: View) {
                        // The clicked thumbnail and the grid's image views let the viewer animate
                        // from the tapped image and page through all URLs.
                        cAndADetails_image_watcher.show(v as ImageView, cAndADetails_nine_grid_view.imageViews, urls)
                    }
                })
            }
        }

        // No reply yet, so the input panel is shown. The click listener stays attached after a
        // reply, but the panel is then hidden.
        if (bean.reply == null) {
            cAndADetails_rl_reply.visibility = View.VISIBLE
            cand_tv_hint.gravity = Gravity.CENTER
            cAndADetails_btn_reply.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val reply = cAndADetails_et_replyMsg.text.toString()
                    if (!TextUtils.isEmpty(reply.trim())) {
                        showLoadingDialog()
                        // submitReply does not open the loading dialog itself, so it is opened
                        // here first.
                        submitReply(reply)
                    } else
                        toastMessage("请输入有效的回复内容！")
                }
            })
        }
        // Also runs after submitReply succeeds: the input panel is hidden and the replied panel
        // shows the new text.
        bean.reply?.apply {
            cAndADetails_rl_replied.visibility = View.VISIBLE
            cAndADetails_rl_reply.visibility = View.GONE
            cand_tv_hint.gravity = Gravity.CENTER_VERTICAL
            cAndADetails_tv_replyMsg.text = this
        }
    }

    private fun submitReply(reply: String) {
        CloudDao.complaintAndAdviceReplied(EasySharedPreferences.load(UserBean::class.java).access_token, intent.getIntExtra("id", -1), reply, object : BaseCallback<BaseResult<Any>>() {
            override fun onSuccess(call: Call<BaseResult<Any>>?, response: Response<BaseResult<Any>>?) {
                hideLoadingDialog()
                if (response?.code() == 200) {
                    val result = response.body()
                    if (result.message == "SUCCESS") {
                        // The reply is stored locally and the screen is redrawn instead of
                        // refetching the record; if mBean is null, the screen does not change.
                        mBean?.run {
                            this.reply = reply
                            loadBean(this)
                        }
                    } else
                        toastMessage(result.error)
                }
            }

            override fun onFail(call: Call<BaseResult<Any>>?, t: Throwable?) {
                call?.cancel()
                hideLoadingDialog()
                EasyLog.DEFAULT.e("complaintAndAdviceReplied--onFail:${t?.message}")
            }

            override fun onReQuest() {
                // Sends the same text again without reopening the loading dialog.
                submitReply(reply)
            }

            override fun exitLogin() {
                hideLoadingDialog()
                exit()
            }
        })
    }
}

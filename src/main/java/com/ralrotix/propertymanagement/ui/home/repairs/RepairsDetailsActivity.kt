/*
 * Shows one repair request, found by the uuid in the launching intent, and lets a property worker
 * claim it or close it with a reply. initData queries the server, and loadBean fills the text
 * fields, up to three photo thumbnails and the section for the current status. loadBean runs again
 * after a successful grab or completion so the screen shows the new state. mBean holds the last
 * loaded bean, and grabThings and finished send its uuid back. Tapping a thumbnail opens the
 * photos in the ImageWatcher, which gets each bitmap from this activity's load method.
 */
package com.ralrotix.propertymanagement.ui.home.repairs

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import ch.ielse.view.imagewatcher.ImageWatcher

import com.bumptech.glide.Glide
import com.haoge.easyandroid.easy.EasyLog
import com.haoge.easyandroid.easy.EasySharedPreferences
import com.ralrotix.propertymanagement.R
import com.ralrotix.propertymanagement.api.CloudDao
import com.ralrotix.propertymanagement.base.BaseActivity
import com.ralrotix.propertymanagement.base.BaseCallback
import com.ralrotix.propertymanagement.base.BaseResult
import com.ralrotix.propertymanagement.bean.RepairFinshed
import com.ralrotix.propertymanagement.bean.RepairsBean
import com.ralrotix.propertymanagement.bean.UserBean
import com.ralrotix.propertymanagement.ui.neighborhood.others.GlideSimpleTarget
import com.ralrotix.propertymanagement.ui.neighborhood.utils.Utils

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

import org.jetbrains.anko.find

import retrofit2.Call
import retrofit2.Response

/**
 * Acts as its own click listener for the grab and complete buttons and as the image loader for the
 * ImageWatcher.
 */
class RepairsDetailsActivity : BaseActivity(), View.OnClickListener,
    ImageWatcher.Loader {
    /**
     * Null until the first loadBean. grabThings does nothing while it is null, and grabThings
     * changes its status in place after a successful claim.
     */
    private var mBean: RepairsBean? = null
    /**
     * The toolbar and title sit inside the included top layout, so each is looked up through that
     * container. The ImageWatcher is given the status bar height and an error image, and uses this
     * activity as its Loader.
     */
    override fun initView() {
        initStatusBar()
        setContentView(R.layout.home_activity_repairs_details)
        val tb = findViewById<View>(R.id.repairsDetails_top_layout)
            .findViewById<Toolbar>(R.id.tb_toolbar)
        initToolBar(tb)
        val titleView =
            findViewById<View>(R.id.repairsDetails_top_layout)
                .findViewById<TextView>(R.id.tv_title)
        titleView.text = "报事报修"
        find<ImageWatcher>(R.id.repairsDetails_image_watcher)
            .setTranslucentStatus(Utils.calcStatusBarHeight(this))
        find<ImageWatcher>(R.id.repairsDetails_image_watcher)
            .setErrorImageRes(R.mipmap.error_picture)
        find<ImageWatcher>(R.id.repairsDetails_image_watcher)
            .setLoader(this)

    }

    override fun initEvent() {
        super.initEvent()
        // Dials whatever contact number the phone text view shows at the time of the tap.
        // ACTION_DIAL only opens the dialer with the number filled in; it does not place the call.
        find<TextView>(R.id.repairsDetails_tv_phoneCall)
            .setOnClickListener {
                //点击拨打电话
                val phoneNumber =
                    find<TextView>(R.id.repairsDetails_tv_phone).text.toString()
                val intent = Intent(
                    Intent.ACTION_DIAL,
                    Uri.parse("tel:" + phoneNumber)
                )
                this@RepairsDetailsActivity.startActivity(intent)
            }
        find<TextView>(R.id.repairsDetails_tv_replyPhoneCall)
            .setOnClickListener {
                //点击拨打电话
                val phoneNumber =
                    find<TextView>(R.id.repairsDetails_tv_replyPhone).text.toString().removePrefix("联系电话：")
                // This reads repairsDetails_tv_replyPhone, which is only filled in the processed
                // branch of loadBean, without the label loadBean writes before the number.
                val intent = Intent(
                    Intent.ACTION_DIAL,
                    Uri.parse("tel:" + phoneNumber)
                )
                this@RepairsDetailsActivity.startActivity(intent)
            }
    }

    /**
     * Reads the saved access token and the uuid extra on every call, so a retry through onReQuest
     * starts over. A non-200 response only hides the dialog. A 200 whose message is not SUCCESS
     * shows the server's error as a toast. A SUCCESS with null data changes nothing on screen.
     */
    override fun initData() {
        showLoadingDialog()
        val token = EasySharedPreferences.load(UserBean::class.java).access_token
        val repairsuuid = intent.getStringExtra("uuid")
        CloudDao.queryRepairsDetails(token, repairsuuid, object : BaseCallback<BaseResult<RepairsBean>>() {
            override fun onSuccess(call: Call<BaseResult<RepairsBean>>?, response: Response<BaseResult<RepairsBean>>?) {
                hideLoadingDialog()
                if (response != null && response.code() == 200) {
                    val repairsDetailsResult = response.body()
                    if (repairsDetailsResult.message == "SUCCESS") {
                        repairsDetailsResult.data?.apply {
                            loadBean(this)
                        }
                    } else {
                        toastMessage(repairsDetailsResult.error)
                    }
                }
            }

            override fun onFail(call: Call<BaseResult<RepairsBean>>?, t: Throwable?) {
                hideLoadingDialog()
                EasyLog.DEFAULT.e("queryRepairsDetails_onFail:${t?.message}")
            }

            // Re-runs all of initData, which shows the loading dialog again and reissues the
            // query.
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
     * Only sets text and makes views visible; it never hides a status section. A caller that moves
     * the repair to another status must hide the old section itself, as grabThings and finished
     * do.
     */
    @SuppressLint("SetTextI18n", "SimpleDateFormat")
    fun loadBean(bean: RepairsBean) {
        mBean = bean
        find<TextView>(R.id.repairsDetails_tv_address).text = bean.address
        find<TextView>(R.id.repairsDetails_tv_type).text =
            bean.propertyRepairName

        // 填报时间
        val dd = Date(bean.createTime)
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val time = sdf.format(dd)
        find<TextView>(R.id.repairsDetails_tv_date).text = time
        find<TextView>(R.id.repairsDetails_tv_contact).text =
            bean.contactName
        find<TextView>(R.id.repairsDetails_tv_phone).text =
            bean.contactPhone
        find<TextView>(R.id.repairsDetails_tv_content).text =
            bean.content

        // The comma-separated paths fill the thumbnails in order. mImages is built so its order
        // matches paths. With three paths, img3 is added first, then img2 is inserted at index 0,
        // then img1 at index 0, giving [img1, img2, img3] next to [p0, p1, p2]. Index i of both
        // lists then refers to the same photo.
        val imagePath = bean.imagePath
        if (imagePath != null) {
            val images = imagePath.split(",")
            val mImages = ArrayList<ImageView>()
            // With a single path, only img1 gets an image and a click listener.
            if (images.size == 1) {
                Glide.with(this@RepairsDetailsActivity).load(images[0]).into(
                    find<ImageView>(
                        R.id.repairsDetails_iv_img1
                    )
                )
                mImages.add(find<ImageView>(R.id.repairsDetails_iv_img1))
                find<ImageView>(R.id.repairsDetails_iv_img1).setOnClickListener(ImgClickListener(mImages, images))
            } else if (images.size == 2) {
                mImages.add(find<ImageView>(R.id.repairsDetails_iv_img2))
                Glide.with(this@RepairsDetailsActivity).load(images[1]).into(
                    find<ImageView>(
                        R.id.repairsDetails_iv_img2
                    )
                )
                mImages.add(0, find<ImageView>(R.id.repairsDetails_iv_img1))
                Glide.with(this@RepairsDetailsActivity).load(images[0]).into(
                    find<ImageView>(
                        R.id.repairsDetails_iv_img1
                    )
                )
                find<ImageView>(R.id.repairsDetails_iv_img1).setOnClickListener(ImgClickListener(mImages, images))
                find<ImageView>(R.id.repairsDetails_iv_img2).setOnClickListener(ImgClickListener(mImages, images))
            } else {
                mImages.add(find<ImageView>(R.id.repairsDetails_iv_img3))
                Glide.with(this@RepairsDetailsActivity).load(images[2]).into(
                    find<ImageView>(
                        R.id.repairsDetails_iv_img3
                    )
                )
                mImages.add(0, find<ImageView>(R.id.repairsDetails_iv_img2))
                Glide.with(this@RepairsDetailsActivity).load(images[1]).into(
                    find<ImageView>(
                        R.id.repairsDetails_iv_img2
                    )
                )
                mImages.add(0, find<ImageView>(R.id.repairsDetails_iv_img1))
                Glide.with(this@RepairsDetailsActivity).load(images[0]).into(
                    find<ImageView>(
                        R.id.repairsDetails_iv_img1
                    )
                )
                find<ImageView>(R.id.repairsDetails_iv_img1).setOnClickListener(ImgClickListener(mImages, images))
                find<ImageView>(R.id.repairsDetails_iv_img2).setOnClickListener(ImgClickListener(mImages, images))
                find<ImageView>(R.id.repairsDetails_iv_img3).setOnClickListener(ImgClickListener(mImages, images))
            }
            // All three thumbnails are made visible once any path exists, whatever the count.
            find<ImageView>(R.id.repairsDetails_iv_img1).visibility = View.VISIBLE
            find<ImageView>(R.id.repairsDetails_iv_img2).visibility = View.VISIBLE
            find<ImageView>(R.id.repairsDetails_iv_img3).visibility = View.VISIBLE
        }

        // The status picks the section. init shows the grab button, processing shows the reply
        // form and the complete button, and any other value is treated as processed.
        if (bean.status == "init") {
            find<ImageView>(R.id.repairsDetails_iv_state).setImageResource(R.mipmap.repairs_state_init)
            find<LinearLayout>(R.id.repairsDetails_rl_init).visibility = View.VISIBLE
            find<Button>(R.id.repairsDetails_btn_grab).setOnClickListener(this)
        } else if (bean.status == "processing") {
            find<ImageView>(R.id.repairsDetails_iv_state).setImageResource(R.mipmap.repairs_state_processing)
            find<LinearLayout>(R.id.repairsDetails_rl_processing).visibility =
                View.VISIBLE
            find<Button>(R.id.repairsDetails_btn_complete).setOnClickListener(this)
        } else {
            //已处理
            find<ImageView>(R.id.repairsDetails_iv_state).setImageResource(R.mipmap.repairs_state_processed)
            find<LinearLayout>(R.id.repairsDetails_rl_processed).visibility =
                View.VISIBLE
            // finishTime uses the same pattern and time zone as the creation time. The phone line
            // gets the same label that the reply-phone click handler strips off before dialing.
            find<TextView>(R.id.repairsDetails_tv_finishDate).text =
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(bean.finishTime))
            find<TextView>(R.id.repairsDetails_tv_result).text =
                "处理结果：${bean.reply}"
            find<TextView>(R.id.repairsDetails_tv_agent).text =
                "经 办 员：${bean.propertyWorkerName}"
            find<TextView>(R.id.repairsDetails_tv_replyPhone).text =
                "联系电话：${bean.propertyWorkerTelephone}"

        }
    }

    /**
     * Only the two status buttons use this listener. The complete button needs a non-empty reply;
     * TextUtils.isEmpty checks only the length, so a reply of spaces passes.
     */
    override fun onClick(v: View?) {
        when {
            v?.id == R.id.repairsDetails_btn_complete -> {
                val etReply =
                    find<EditText>(R.id.repairsDetails_et_reply)
                val replyInfo = etReply.text.toString()
                if (TextUtils.isEmpty(replyInfo)) {
                    toastMessage("回复信息不能为空")
                } else {
                    // The loading dialog is shown here rather than inside finished. In finished,
                    // onSuccess, onFail and exitLogin all hide it.
                    showLoadingDialog()
                    finished(replyInfo)
                }
            }
            v?.id == R.id.repairsDetails_btn_grab -> grabThings()
        }
    }


    /**
     * Sends the reply for the loaded repair. On SUCCESS the returned bean replaces the shown one.
     * The processing section is hidden first, because loadBean only reveals sections and would
     * otherwise leave the reply form beside the processed details.
     */
    private fun finished(replyInfo: String) {
        val token = EasySharedPreferences.load(UserBean::class.java).access_token
        CloudDao.repairsThingsFinshed(
            token, RepairFinshed(
                repairUuid = mBean?.uuid ?: "",
                reply = replyInfo
            ), object : BaseCallback<BaseResult<RepairsBean>>() {
                override fun onSuccess(
                    call: Call<BaseResult<RepairsBean>>?,
                    response: Response<BaseResult<RepairsBean>>?
                ) {
                    hideLoadingDialog()
                    if (response != null && response.code() == 200) {
                        val finshedResult = response.body()
                        if (finshedResult.message == "SUCCESS") {
                            finshedResult.data?.apply {
                                find<LinearLayout>(R.id.repairsDetails_rl_processing).visibility =
                                    View.GONE
                                loadBean(this)
                            }
                        } else {
                            toastMessage(finshedResult.error)
                        }
                    }
                }

                override fun onFail(call: Call<BaseResult<RepairsBean>>?, t: Throwable?) {
                    EasyLog.DEFAULT.e("repairsThingsFinshed-onFail：${t?.message}")
                    hideLoadingDialog()
                }

                // Retries with the same reply text.
                override fun onReQuest() {
                    finished(replyInfo)
                }

                override fun exitLogin() {
                    hideLoadingDialog()
                    exit()
                }
            }
        )
    }


    /**
     * Claims the loaded repair. The grab response carries no bean, so on SUCCESS the local mBean
     * is set to processing and drawn again. That reveals the processing section, and the init
     * section is then hidden by hand.
     */
    fun grabThings() {
        // -----------------立即抢单 ---------------
        if (mBean != null) {
            showLoadingDialog()
            CloudDao.grabThing(
                EasySharedPreferences.load(UserBean::class.java).access_token, mBean?.uuid,
                object : BaseCallback<BaseResult<Any>>() {
                    override fun onSuccess(call: Call<BaseResult<Any>>?, response: Response<BaseResult<Any>>?) {
                        hideLoadingDialog()
                        if (response != null && response.code() == 200) {
                            val grabResult = response.body()
                            if (grabResult.message == "SUCCESS") {
                                mBean?.apply {
                                    this.status = "processing"
                                    loadBean(this)
                                    find<LinearLayout>(R.id.repairsDetails_rl_init).visibility =
                                        View.GONE
                                }
                            } else {
                                toastMessage(grabResult.error)
                            }
                        }
                    }

                    override fun onFail(call: Call<BaseResult<Any>>?, e: Throwable?) {
                        hideLoadingDialog()
                        EasyLog.DEFAULT.e("grabThing——onFail:${e?.message}")
                    }

                    override fun onReQuest() {
                        grabThings()
                    }

                    override fun exitLogin() {
                        hideLoadingDialog()
                        exit()
                    }
                }
            )

        }
    }

    /**
     * ImageWatcher calls this to fetch each full-size picture. Glide decodes it as a Bitmap, and
     * GlideSimpleTarget hands it to the watcher's callback. A null context throws at the !!.
     */
    override fun load(context: Context?, url: String?, lc: ImageWatcher.LoadCallback?) {
        Glide.with(context!!).asBitmap().load(url).into(GlideSimpleTarget(lc))
    }

    /**
     * Declared inner so it can call the activity's find. The listeners set up in one loadBean call
     * share the same two lists, and show receives the tapped view along with both lists.
     */
    private inner class ImgClickListener(val imgs: List<ImageView>, val paths: List<String>) :
        View.OnClickListener {
        override fun onClick(v: View?) {
            find<ImageWatcher>(R.id.repairsDetails_image_watcher).show(
                v as ImageView,
                imgs,
                paths
            )
        }
    }

}

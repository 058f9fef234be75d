/*
 * Builds and submits a new opinion poll: a title, two fixed option fields, up to three extra
 * option rows the user can add and delete, a single or multiple choice mode, and an end date
 * picked from a dialog. initView sets the content layout, and every findViewById lookup elsewhere
 * relies on that. Added rows live in fixed slots of contentViews and contentLayouts, while
 * defaultPosition tracks where the next row goes in the main layout. The submit button runs the
 * checks, turns the options into JSON and calls CloudDao.addComment. isEnable blocks repeat taps
 * until the request ends.
 */
package com.ralrotix.propertymanagement.ui.home.comment

import android.app.Activity
import android.app.DatePickerDialog
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.google.gson.Gson
import com.haoge.easyandroid.easy.EasyLog
import com.haoge.easyandroid.easy.EasySharedPreferences
import com.ralrotix.propertymanagement.R
import com.ralrotix.propertymanagement.api.CloudDao
import com.ralrotix.propertymanagement.base.BaseActivity
import com.ralrotix.propertymanagement.base.BaseCallback
import com.ralrotix.propertymanagement.base.BaseResult
import com.ralrotix.propertymanagement.bean.UserBean
import com.ralrotix.propertymanagement.bean.VillageBean

import java.util.Calendar

import retrofit2.Call
import retrofit2.Response

class AddCommentActivity : BaseActivity(), View.OnClickListener {

    private var defaultPosition = 7//child index in addComment_main_layout for the next added option row
    private var voteType = 1//vote mode,1 => single choice，0=>many choice
    /**
     * A null entry marks a free slot. Deleting a row clears only this array, so contentLayouts can
     * still hold a removed row until a new row reuses its slot.
     */
    private val contentViews = arrayOfNulls<TextView>(3)//text views of the added option rows
    private val contentLayouts = arrayOfNulls<RelativeLayout>(3)//added option rows
    private var isEnable = true //check button is enable,true => enable

    override fun initData() {
    }

    override fun initEvent() {
        super.initEvent()
        findViewById<TextView>(R.id.ll_tv_addComment).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                isEnable = true
                // Passing false for attachToRoot keeps the row out of the layout until addView
                // below places it at a chosen index.
                val inflate = LayoutInflater.from(this@AddCommentActivity).inflate(R.layout.comment_content_layout, findViewById<LinearLayout>(R.id.addComment_main_layout), false)
                // The row takes the first free slot, so a row deleted earlier never leaves a slot
                // that a new row would overwrite while the old one is still shown.
                val slot = contentViews.indexOfFirst { it == null }
                contentLayouts[slot] = inflate as RelativeLayout
                contentViews[slot] = inflate.findViewById<TextView>(R.id.comment_tv_content)
                val delete = inflate.findViewById<ImageView>(R.id.comment_iv_delete)
                // DeleteClick maps 7, 8 and anything else to slots 0, 1 and 2.
                delete.setOnClickListener(DeleteClick(7 + slot))
                // New rows always go after the rows already added, whatever their slot. With three
                // rows added and slot 0 deleted, the next row takes slot 0 but sits at index 9,
                // last on screen.
                findViewById<LinearLayout>(R.id.addComment_main_layout).addView(inflate, defaultPosition)
                defaultPosition++
                if (defaultPosition > 9) {
                    val tv = findViewById<TextView>(R.id.ll_tv_addComment)
                    tv.visibility = View.GONE
                }
            }
        })
        findViewById<TextView>(R.id.comment_vote_single).setOnClickListener(this)
        findViewById<TextView>(R.id.comment_vote_multi).setOnClickListener(this)
        findViewById<TextView>(R.id.comment_vote_end).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                chooseDate()
            }
        })
        findViewById<Button>(R.id.addComment_btn_submit).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Submission is blocked while this is false, from the tap that sends until an
                // answer or a failed request comes back; adding a row also sets it back to true.
                if (!isEnable) return
                val title = findViewById<EditText>(R.id.addComment_ll_et_title).text.toString()
                if (TextUtils.isEmpty(title.trim())) {
                    toastMessage("意见标题不能为空！")
                    return
                }
                val contents = getContents()
                // Only non-blank options count, so a poll needs at least two filled ones across
                // the fixed and added fields.
                if (contents.size == 0) {
                    toastMessage("意见内容不能为空！")
                    return
                }
                if (contents.size == 1) {
                    toastMessage("意见内容应大于两条")
                    return
                }
                val time = findViewById<TextView>(R.id.comment_vote_end).text.toString()
                // The end date text only changes through chooseDate. An unchanged placeholder
                // means no date was picked.
                if (time == "请选择结束日期") {
                    toastMessage("结束时间不能为空！")
                    return
                }
                //1. 将list转换为json字符串
                val gson = Gson()
                // Produces a JSON array of the option strings in on-screen order, for example
                // ["a","b"].
                val json = gson.toJson(contents)
                //2.调用接口提交
                isEnable = false
                submit(title, json, voteType, time, contents.size)
            }
        })
    }

    override fun initView() {
        initStatusBar()
        setContentView(R.layout.activity_add_comment)
        initToolBar(findViewById<View>(R.id.addComment_top_layout).findViewById<Toolbar>(R.id.tb_toolbar))
        findViewById<View>(R.id.addComment_top_layout).findViewById<TextView>(R.id.tv_title).text = "发起意见征集"
    }

    /**
     * addComment
     */
    private fun submit(title: String, json: String, voteType: Int, time: String, size: Int) {
        // Reads the access token saved with UserBean. The village id used below comes from the
        // saved VillageBean.
        val token: String = EasySharedPreferences.load(UserBean::class.java).access_token
        // multi is 1 for a multiple-choice vote (the details screen reads it so), the opposite of
        // voteType.
        val multi = if (voteType == 0) "1" else "0"
        // Sends one "1" per option, joined by commas. For three options this gives "1,1,1", and
        // for one option a single "1".
        val typesstring: String = let {
            var types = ""
            for (i in 0 until size) {
                types = if (i == 0) types.plus("1") else types.plus(",1")
            }
            return@let types
        }
        val villageId: String = EasySharedPreferences.load(VillageBean::class.java).villageId.toString()
        CloudDao.addComment(token, title, multi, time, json, villageId, typesstring
                , object : BaseCallback<BaseResult<Any>>() {
            override fun onSuccess(call: Call<BaseResult<Any>>?, response: Response<BaseResult<Any>>?) {
                isEnable = true
                if (response != null) {
                    // A non-200 response ends here silently. Its only effect is the isEnable reset
                    // above.
                    if (response.code() == 200) {
                        val body = response.body()
                        if (body.message == "SUCCESS") {
                            setResult(Activity.RESULT_OK)
                            finish()
                        } else {
                            toastMessage(body.error)
                        }
                    }
                }
            }

            override fun onFail(call: Call<BaseResult<Any>>?, t: Throwable?) {
                // Cancels the failed call before logging, then re-enables the submit button so the
                // user can try again.
                if (call != null) {
                    call.cancel()
                }
                EasyLog.DEFAULT.e("addComment--onFail:${t?.message}")
                isEnable = true
            }

            override fun onReQuest() {
                // Sends the request again with the same arguments whenever BaseCallback calls
                // onReQuest.
                submit(title, json, voteType, time, size)
            }

            override fun exitLogin() {
                // Hands control to exit() when BaseCallback reports that the login is no longer
                // valid.
                exit()
            }
        }
        )
    }

    /**
     * collects the non-blank option texts
     */
    private fun getContents(): List<String> {
        // Collects the two fixed fields first, then the added rows in the order shown. Blank
        // entries are skipped, but kept texts are not trimmed.
        val list = mutableListOf<String>()
        var content = findViewById<EditText>(R.id.addComment_ll_et_content1).text.toString()
        if (!TextUtils.isEmpty(content.trim())) {
            list.add(content)
        }
        content = findViewById<EditText>(R.id.addComment_ll_et_content2).text.toString()
        if (!TextUtils.isEmpty(content.trim())) {
            list.add(content)
        }
        val main = findViewById<LinearLayout>(R.id.addComment_main_layout)
        // Slot order need not match screen order, so rows are sorted by their index in the main
        // layout. With slot 1 at index 7, slot 2 at 8 and slot 0 at 9, the order read is slot 1,
        // slot 2, slot 0.
        for (textView in contentViews.filterNotNull().sortedBy { main.indexOfChild(it.parent as View) }) {
            content = textView.text.toString()
            if (!TextUtils.isEmpty(content.trim())) {
                list.add(content)
            }
        }
        return list
    }


    private fun chooseDate() {
        // The dialog opens on today's date. today is also the reference for rejecting past dates.
        val today = Calendar.getInstance()
        val datePickerDialog = DatePickerDialog(this@AddCommentActivity, object : DatePickerDialog.OnDateSetListener {
            override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
                // Only dates after today are accepted. An earlier year, an earlier month of this
                // year, or a day up to and including today in this month shows a dialog and leaves
                // the end date unchanged.
                if (year == (today.get(Calendar.YEAR))) {
                    if (month == today.get(Calendar.MONTH)) {
                        if (dayOfMonth <= (today.get(Calendar.DATE))) {
                            showDialog("请填写正确日期")
                            return
                        }
                    } else if (month < (today.get(Calendar.MONTH))) {
                        showDialog("请填写正确日期")
                        return
                    }
                } else if (year < (today.get(Calendar.YEAR))) {
                    showDialog("请填写正确日期")
                    return
                }
                // DatePicker months count from 0, hence the +1. Parts are not zero-padded, so the
                // 5th of month index 2 in year Y is written Y-3-5.
                val time = "$year-${month + 1}-$dayOfMonth"
                val tv = findViewById<TextView>(R.id.comment_vote_end)
                tv.text = time
            }
        }, (today.get(Calendar.YEAR)), (today.get(Calendar.MONTH)), (today.get(Calendar.DATE)))
        datePickerDialog.show()
    }


    /**
     * Shared by the single and multi views: the tapped view's mode is selected.
     */
    override fun onClick(v: View?) {
        // Only the single and multi views use this listener. Any view other than multi selects
        // single mode.
        if (v?.id == R.id.comment_vote_multi) {
            voteType = 0
            findViewById<TextView>(R.id.comment_vote_single).setCompoundDrawablesWithIntrinsicBounds(R.mipmap.circle_unselect, 0, 0, 0)
            findViewById<TextView>(R.id.comment_vote_multi).setCompoundDrawablesWithIntrinsicBounds(R.mipmap.circle_selected, 0, 0, 0)
        } else {
            voteType = 1
            findViewById<TextView>(R.id.comment_vote_multi).setCompoundDrawablesWithIntrinsicBounds(R.mipmap.circle_unselect, 0, 0, 0)
            findViewById<TextView>(R.id.comment_vote_single).setCompoundDrawablesWithIntrinsicBounds(R.mipmap.circle_selected, 0, 0, 0)
        }
    }

    /**
     * position is 7 plus the row's slot.
     */
    inner class DeleteClick(val position: Int) : View.OnClickListener {
        override fun onClick(v: View?) {
            // The cases match the 7 + slot value given when the row was created.
            when (position) {
                7 -> {
                    findViewById<LinearLayout>(R.id.addComment_main_layout).removeView(contentLayouts[0])
                    contentViews[0] = null
                }
                8 -> {
                    findViewById<LinearLayout>(R.id.addComment_main_layout).removeView(contentLayouts[1])
                    contentViews[1] = null
                }
                else -> {
                    findViewById<LinearLayout>(R.id.addComment_main_layout).removeView(contentLayouts[2])
                    contentViews[2] = null
                }
            }
            // Moves the insertion index back by one so the next added row still goes right after
            // the rows that remain. It also keeps the add view's limit of three rows.
            defaultPosition--
            val tv = findViewById<TextView>(R.id.ll_tv_addComment)
            if (tv.visibility == View.GONE) {
                tv.visibility = View.VISIBLE
            }
        }

    }

    override fun showNetError() {
        // Runs the base class handling first, then shows a toast that the network is down.
        super.showNetError()
        toastMessage("网络已断开连接")
    }

    override fun restStateLayout() {
        // Runs the base class reset first, then shows a toast that the network is back.
        super.restStateLayout()
        toastMessage("网络已连接")
    }
}

/*
 * Shows one comment poll, identified by the "id" intent extra, and lets the user delete it.
 * initData shows a loading dialog and requests the details through CloudDao with the access_token
 * saved in UserBean. On a 200 response whose message is "SUCCESS", loadBean fills the labels and
 * builds a list that pairs each option text from the cnt JSON array with the vote count at the
 * same position in the comma-separated res string. The delete button asks for confirmation before
 * calling deleteComment, which reports RESULT_OK and closes the screen on success. Both requests
 * re-send themselves from onReQuest and end the session from exitLogin.
 */
package com.ralrotix.propertymanagement.ui.home.comment

import android.annotation.SuppressLint
import android.app.Activity
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.Toolbar
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.haoge.easyandroid.easy.EasyLog
import com.haoge.easyandroid.easy.EasySharedPreferences
import com.ralrotix.propertymanagement.R
import com.ralrotix.propertymanagement.api.CloudDao
import com.ralrotix.propertymanagement.base.BaseActivity
import com.ralrotix.propertymanagement.base.BaseCallback
import com.ralrotix.propertymanagement.base.BaseResult
import com.ralrotix.propertymanagement.bean.CommentEntity
import com.ralrotix.propertymanagement.bean.UserBean
import com.zhy.adapter.recyclerview.CommonAdapter
import com.zhy.adapter.recyclerview.base.ViewHolder
import kotlinx.android.synthetic.main.activity_comment_details.*
import org.json.JSONArray
import retrofit2.Call
import retrofit2.Response
import java.math.BigDecimal

class CommentDetailsActivity : BaseActivity() {
    override fun initView() {
        initStatusBar()
        setContentView(R.layout.activity_comment_details)
        commentDetails_top_layout.findViewById<Toolbar>(R.id.tb_toolbar).let {
            initToolBar(it)
        }
        commentDetails_top_layout.findViewById<TextView>(R.id.tv_title).apply {
            text = "意见详情"
        }
    }

    override fun initData() {
        showLoadingDialog()
        // If the extra is absent, -1 is sent to the server as the id.
        asyData(intent.getIntExtra("id", -1))
    }

    override fun initEvent() {
        super.initEvent()
        commentDetails_btn_delete.setOnClickListener {
            // Only the positive button starts deletion, and the loading dialog is shown before the
            // request so deleteComment's callbacks can hide it.
            showCancelDialog("温馨提示", "是否确定删除此条内容？", MaterialDialog.SingleButtonCallback { _, which ->
                if (DialogAction.POSITIVE == which) {
                    showLoadingDialog()
                    deleteComment()
                }
            })
        }
    }

    /**
     *  请求数据
     *  @param id 评论id
     */
    private fun asyData(id: Int) {
        // The token is loaded again on every call, so a retry from onReQuest sends whatever token
        // is saved at that moment.
        CloudDao.queryCommentDetails(EasySharedPreferences.load(UserBean::class.java).access_token, id, object : BaseCallback<BaseResult<CommentEntity>>() {
            override fun onSuccess(call: Call<BaseResult<CommentEntity>>?, response: Response<BaseResult<CommentEntity>>?) {
                hideLoadingDialog()
                response?.let {
                    // A non-200 status or a null data field changes nothing on screen and shows no
                    // message, because the loading dialog has already been hidden.
                    if (200 == it.code()) {
                        val result = it.body()
                        if (result.message == "SUCCESS") {
                            result.data?.let {
                                loadBean(it)
                            }
                        } else {
                            toastMessage(result.error)
                        }
                    }
                }
            }

            override fun onFail(call: Call<BaseResult<CommentEntity>>?, t: Throwable?) {
                call?.cancel()
                hideLoadingDialog()
                EasyLog.DEFAULT.e("queryCommentDetails--onFail:${t?.message}")
            }

            // Re-sends the same request with the same id whenever BaseCallback calls for a retry.
            override fun onReQuest() {
                asyData(id)
            }

            override fun exitLogin() {
                hideLoadingDialog()
                exit()
            }
        })
    }

    /**
     *  删除意见
     */
    fun deleteComment() {
        CloudDao.deleteComment(EasySharedPreferences.load(UserBean::class.java).access_token, intent.getIntExtra("id", -1), object : BaseCallback<BaseResult<Any>>() {
            override fun onSuccess(call: Call<BaseResult<Any>>?, response: Response<BaseResult<Any>>?) {
                hideLoadingDialog()
                response?.let {
                    if (200 == it.code()) {
                        val result = it.body()
                        if (result.message == "SUCCESS") {
                            // The result code tells the activity that started this screen that the
                            // item was deleted, before finish returns to it.
                            setResult(Activity.RESULT_OK)
                            toastMessage("删除成功")
                            finish()
                        } else {
                            toastMessage(result.error)
                        }
                    }
                }
            }

            override fun onFail(call: Call<BaseResult<Any>>?, t: Throwable?) {
                call?.cancel()
                hideLoadingDialog()
                EasyLog.DEFAULT.e("deleteComment--onFail:${t?.message}")
            }

            override fun onReQuest() {
                deleteComment()
            }

            override fun exitLogin() {
                hideLoadingDialog()
                exit()
            }
        })
    }

    @SuppressLint("SetTextI18n")
    private fun loadBean(bean: CommentEntity) {
        commentDetails_rl_tv_publisher.text = "发起人：${bean.username}"
        commentDetails_rl_tv_date.text = "结束时间：${bean.end}"
        val s = if (bean.es == "1") "已结束" else "进行中"
        val stateText = SpannableString("投票状态：$s")
        // Index 5 is the length of the five-character prefix "投票状态：", so only the state word after
        // it gets the colour.
        stateText.setSpan(ForegroundColorSpan(ContextCompat.getColor(this, R.color.progress_underway)), 5, stateText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)//颜色
        commentDetails_rl_tv_state.text = stateText
        commentDetails_rl_tv_state_tv_title.text = bean.title
        val s1 = if (bean.multi == 1) "多选" else "单选"
        commentDetails_rl_tv_type.text = "投票类型:$s1"
        commentDetails_rl_tv_count.text = "${bean.num}人已参加投票"
        commentDetails_rv_opinions.layoutManager = LinearLayoutManager(this)
        // A cnt value that is not a valid JSON array throws JSONException here, and nothing in
        // this method catches it.
        val array = JSONArray(bean.cnt)
        val mData = arrayListOf<String>()
        for (i in 0 until array.length()) {
            mData.add(array.getString(i))
        }
        // The vote counts are matched to options by index. If res has fewer entries than cnt,
        // list[position] throws inside convert, and that row shows the data-error toast.
        val list = bean.res.split(",")
        commentDetails_rv_opinions.adapter = object : CommonAdapter<String>(this@CommentDetailsActivity, R.layout.item_comment_layout, mData) {
            override fun convert(holder: ViewHolder?, t: String?, position: Int) {
                try {
                    holder?.setText(R.id.item_tv_describe, t)
                    holder?.setText(R.id.item_tv_number, "${list[position]}票")
                    // For example, 3 votes out of bean.num = 8 gives a percent of 38, which is
                    // used for the label and the bar progress.
                    val percent = calculatePercent(list[position].toInt(), bean.num)
                    holder?.setText(R.id.item_tv_percent, "$percent%")
                    // An ended poll (es "1") fills the finished bar and an ongoing poll fills the
                    // underway bar. Only the chosen bar is made visible here.
                    if (bean.es == "1") {
                        holder?.getView<ProgressBar>(R.id.progressBar_finished)?.visibility = View.VISIBLE
                        holder?.getView<ProgressBar>(R.id.progressBar_finished)?.progress = percent
                    } else {
                        holder?.getView<ProgressBar>(R.id.progressBar_underway)?.visibility = View.VISIBLE
                        holder?.getView<ProgressBar>(R.id.progressBar_underway)?.progress = percent
                    }
                } catch (e: Exception) {
                    EasyLog.DEFAULT.e("异常：${e.message}")
                    toastMessage("数据异常，请稍后查看！")
                }
            }
        }
    }

    /**
     *  计算百分比 取整
     *  @param votes 投票数
     *  @param number 总投票人数
     *  @return 百分比
     */
    fun calculatePercent(votes: Int, number: Int): Int {
        // With zero votes the method returns 0 before dividing, so a zero total does not throw in
        // that case. A non-zero vote count with a zero total throws ArithmeticException.
        if (votes == 0) return 0
        // The quotient is rounded half-up to two decimals first, so 3/8 = 0.375 becomes 0.38, and
        // multiplying by 100 gives the whole number 38.
        val doubleValue = BigDecimal(votes).divide(BigDecimal(number), 2, BigDecimal.ROUND_HALF_UP).toDouble()
        return Math.round(doubleValue * 100).toInt()
    }
}

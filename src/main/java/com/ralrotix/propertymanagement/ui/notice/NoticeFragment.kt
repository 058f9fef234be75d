/*
 * Shows the notice list for the current village, paging it from CloudDao.queryNotices with the
 * access token and village id stored in EasySharedPreferences. Page 1 is loaded by the first lazy
 * load and by pull-to-refresh, and later pages by the CustomWrapper load-more callback, which
 * reads nextPage from the last PageData. Results are written into the shared data list that the
 * adapter renders, then the wrapper is notified. A failed request turns on the wrapper's error
 * state. Tapping a row opens NoticeDetailsActivity, and the title icon opens
 * NoticePublishActivity.
 */
package com.ralrotix.propertymanagement.ui.notice

import android.content.Intent
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.haoge.easyandroid.easy.EasyLog
import com.haoge.easyandroid.easy.EasySharedPreferences
import com.ralrotix.propertymanagement.R
import com.ralrotix.propertymanagement.api.CloudDao
import com.ralrotix.propertymanagement.base.BaseCallback
import com.ralrotix.propertymanagement.base.BaseLazyFragment
import com.ralrotix.propertymanagement.base.BaseResult
import com.ralrotix.propertymanagement.bean.NoticeBean
import com.ralrotix.propertymanagement.bean.PageData
import com.ralrotix.propertymanagement.bean.UserBean
import com.ralrotix.propertymanagement.bean.VillageBean
import com.ralrotix.propertymanagement.ui.adapter.CustomWrapper
import com.ralrotix.propertymanagement.ui.adapter.OnLoadMoreListener
import com.ralrotix.propertymanagement.ui.neighborhood.utils.Utils
import com.ralrotix.propertymanagement.ui.widget.MarginDecoration
import com.ralrotix.propertymanagement.ui.widget.MarginDecorationCallback
import com.zhy.adapter.recyclerview.CommonAdapter
import com.zhy.adapter.recyclerview.base.ViewHolder

import kotlinx.android.synthetic.main.fragment_notice.*

import retrofit2.Call
import retrofit2.Response

/**
 * Request code used when a row opens NoticeDetailsActivity; the call goes through hostActivity, so
 * the result is delivered to the activity rather than to this fragment.
 */
const val REQ_NOTICE_DETAILS = 200

class NoticeFragment : BaseLazyFragment(), SwipeRefreshLayout.OnRefreshListener {

    private var mCustomWrapper: CustomWrapper? = null

    /**
     * Paging metadata from the last successful load; null before the first load and right after a
     * refresh, in which case load-more asks for page 1.
     */
    private var mPageData: PageData<NoticeBean>? = null

    /**
     * Backing list handed to the CommonAdapter; asyData clears or appends to it in place and then
     * notifies the wrapper, so it must stay the same instance.
     */
    val data: MutableList<NoticeBean> = mutableListOf()

    override fun initPage(savedInstanceState: Bundle?) {
        setStatusBarPaddingAndHeight(noticeFragment_title_layout)
        noticeFragment_title_layout.findViewById<ImageView>(R.id.img_publish).setImageResource(R.mipmap.issue_notice)
        noticeFragment_title_layout.findViewById<TextView>(R.id.tv_title).text = "通知公告"

        noticeFragment_rl_rv.layoutManager = LinearLayoutManager(context)
        mCustomWrapper = CustomWrapper(object : CommonAdapter<NoticeBean>(context, R.layout.item_notice_layout, data) {
            override fun convert(holder: ViewHolder?, t: NoticeBean?, position: Int) {
                t?.let { noticeBean ->
                    holder?.setText(R.id.item_notice_content, noticeBean.title)

                    // Breaks the date before its last dash by reversing, replacing the first dash
                    // and reversing back, e.g. "2019-03-15" becomes "51-30-9102", then
                    // "51\n30-9102", then "2019-03\n15".
                    var date = t.time
                    date = date.reversed().replaceFirst("-", "\n").reversed()
                    val dateSpan = SpannableString(date)
                    // The three spans cover the last two characters, which holds the day when the
                    // time ends in a two-digit day, as in the example above.
                    dateSpan.setSpan(StyleSpan(Typeface.BOLD), dateSpan.length - 2, dateSpan.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) //设置指定位置textview内容加粗
                    dateSpan.setSpan(AbsoluteSizeSpan(Utils.dp2px(16f)), dateSpan.length - 2, dateSpan.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) //设置指定位置textview内容字号变大
                    dateSpan.setSpan(ForegroundColorSpan(ContextCompat.getColor(hostActivity, R.color.color3)), dateSpan.length - 2, dateSpan.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) //设置指定位置textview内容颜色

                    holder?.getView<TextView>(R.id.item_notice_date)?.text = dateSpan

                    // The row's notice id is the only extra passed to the details screen.
                    holder?.itemView?.setOnClickListener {
                        hostActivity.startActivityForResult(Intent(context, NoticeDetailsActivity::class.java)
                                .putExtra("id", t.id), REQ_NOTICE_DETAILS)
                    }
                }
            }
        })
        mCustomWrapper?.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMoreRequested() {
                // Uses nextPage when present and 1 otherwise; with no PageData yet, for example
                // while a refresh is running, it also falls back to 1.
                asyData(mPageData?.let { (it.nextPage ?: 1) } ?: 1)
            }
        })
        mCustomWrapper?.setErrorView(R.layout.layout_network_error)
        mCustomWrapper?.setEmptyView(R.layout.empty_layout)
        mCustomWrapper?.setLoadMoreView(R.layout.default_loading)
        noticeFragment_rl_rv.adapter = mCustomWrapper
        noticeFragment_rl_rv.addItemDecoration(MarginDecoration(object : MarginDecorationCallback {
            override fun onGetItemOffsets(outRect: Rect?, position: Int) {
                // The first row gets only a bottom gap and every later row gets a gap above and
                // below, so adjacent rows sit two gaps apart.
                val item_y = hostActivity.resources.getDimension(R.dimen.textSize_10).toInt()
                if (position == 0) {
                    outRect?.set(0, 0, 0, item_y)
                } else {
                    outRect?.set(0, item_y, 0, item_y)
                }
            }
        }))
    }

    override fun initEvent() {
        notice_refresh_layout.setOnRefreshListener(this)
        noticeFragment_title_layout.findViewById<ImageView>(R.id.img_publish).setOnClickListener {
            startActivity(Intent(context, NoticePublishActivity::class.java))
        }
    }

    /**
     * Clearing mPageData first means a load-more fired during the refresh also restarts at page 1
     * instead of the old nextPage.
     */
    override fun onRefresh() {
        mPageData = null
        asyData(1)
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_notice
    }

    override fun initFirstData() {
        asyData(1)
    }

    private fun asyData(page: Int) {
        CloudDao.queryNotices(EasySharedPreferences.load(UserBean::class.java).access_token,
                page.toString(),
                EasySharedPreferences.load(VillageBean::class.java).villageId.toString(),
                object : BaseCallback<BaseResult<PageData<NoticeBean>>>() {
                    override fun onSuccess(call: Call<BaseResult<PageData<NoticeBean>>>?, response: Response<BaseResult<PageData<NoticeBean>>>?) {
                        // The spinner is hidden for every response; a non-200 code does nothing
                        // else, so the list and error state stay as they were.
                        Utils.hideSwipeRefreshLayout(notice_refresh_layout)
                        response?.let { response ->
                            if (response.code() == 200) {
                                response.body().let {
                                    // Only the exact message "SUCCESS" counts as success; any
                                    // other message is shown as a toast and switches to the error
                                    // view.
                                    if (it.message == "SUCCESS") {
                                        // A load that works clears the error state an earlier failure set.
                                        mCustomWrapper?.setErrorState(false)
                                        mPageData = it.data
                                        // The list is cleared by the elvis below when data is
                                        // null, and also when content is null, because the inner
                                        // let then yields null.
                                        it.data?.let { pageData ->
                                            pageData.content?.let { data ->
                                                if (page == 1) {
                                                    // Page 1 replaces the list and later pages append to
                                                    // it. This keeps a pull-to-refresh from duplicating
                                                    // rows. The footer removed on an earlier last page comes back.
                                                    this@NoticeFragment.data.clear()
                                                    mCustomWrapper?.setLoadMoreView(R.layout.default_loading)
                                                }
                                                this@NoticeFragment.data.addAll(data)
                                                // On the last page the load-more footer is set to 0,
                                                // e.g. page 3 of 3; when both page and totalPage are
                                                // missing, 0 equals 0 and the footer is dropped too.
                                                if ((mPageData?.page ?: 0) == (mPageData?.totalPage ?: 0)) {
                                                    mCustomWrapper?.setLoadMoreView(0)
                                                }
                                            }
                                        } ?: data.clear()
                                        mCustomWrapper?.notifyDataSetChanged()
                                    } else {
                                        toastMessage(it.error)
                                        mCustomWrapper?.setErrorState(true)
                                        mCustomWrapper?.notifyDataSetChanged()
                                    }
                                }
                            }
                        }
                    }

                    override fun onFail(call: Call<BaseResult<PageData<NoticeBean>>>?, t: Throwable?) {
                        // The rows already loaded are kept; only the error state is set, so the
                        // wrapper shows its error layout.
                        call?.cancel()
                        EasyLog.DEFAULT.e("queryNotices--onFail:" + t?.message)
                        Utils.hideSwipeRefreshLayout(notice_refresh_layout)
                        mCustomWrapper?.setErrorState(true)
                        mCustomWrapper?.notifyDataSetChanged()
                    }

                    // Repeats the request with the same page number this callback was built for.
                    override fun onReQuest() {
                        asyData(page)
                    }

                    override fun exitLogin() {
                        exit()
                    }
                })
    }

    /**
     * 为不同版本的android手机设置标题栏的padding，额外增加StatusBar的高度值
     */
    private fun setStatusBarPaddingAndHeight(toolBar: View?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            toolBar?.let {
                // Top padding is set to the status bar height, replacing the old top padding,
                // while the left, right and bottom padding are kept.
                val statusBarHeight = Utils.calcStatusBarHeight(context)
                //动态将Padding加入到原先的Padding上
                it.setPadding(it.paddingLeft, statusBarHeight,
                        it.paddingRight, it.paddingBottom)

                //动态将Height加入到原先的Height上
                val frameParams: ViewGroup.LayoutParams = it.layoutParams
                // The height is increased by the status bar height on the existing LayoutParams
                // object; setLayoutParams is not called.
                frameParams.height = it.layoutParams.height + statusBarHeight
            }
        }
    }

}

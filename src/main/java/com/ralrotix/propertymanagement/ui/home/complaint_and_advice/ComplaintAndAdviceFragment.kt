/*
 * Shows a paged list of complaint and suggestion records for the current village, filtered by an
 * integer state taken from the fragment arguments. newInstance stores the state, onCreate reads it
 * back, and initPage wraps a row adapter in CustomWrapper, which supplies the error, empty and
 * load-more views. The first load and every swipe refresh request page 1, and the load-more footer
 * requests the next page; all of them go through asyData. asyData fills the shared data list and
 * mPageData, then either replaces the rows or appends to them. It removes the footer on the last
 * page and switches the wrapper into its error state on failure.
 */
package com.ralrotix.propertymanagement.ui.home.complaint_and_advice

import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.haoge.easyandroid.easy.EasyLog
import com.haoge.easyandroid.easy.EasySharedPreferences
import com.ralrotix.propertymanagement.R
import com.ralrotix.propertymanagement.api.CloudDao
import com.ralrotix.propertymanagement.base.BaseCallback
import com.ralrotix.propertymanagement.base.BaseLazyFragment
import com.ralrotix.propertymanagement.base.BaseResult
import com.ralrotix.propertymanagement.bean.PageData
import com.ralrotix.propertymanagement.bean.SuggestionsBean
import com.ralrotix.propertymanagement.bean.UserBean
import com.ralrotix.propertymanagement.bean.VillageBean
import com.ralrotix.propertymanagement.ui.adapter.CustomWrapper
import com.ralrotix.propertymanagement.ui.adapter.OnLoadMoreListener
import com.ralrotix.propertymanagement.ui.neighborhood.utils.Utils
import com.zhy.adapter.recyclerview.CommonAdapter
import com.zhy.adapter.recyclerview.base.ViewHolder
import retrofit2.Call
import retrofit2.Response

/**
 * Argument key shared by newInstance and onCreate; being internal, other files in the module can
 * use it too.
 */
internal const val ARG_STATE = "state"

/**
 * 首页-投诉及建议
 * 0-投诉
 * 1-建议
 */

class ComplaintAndAdviceFragment : BaseLazyFragment(), SwipeRefreshLayout.OnRefreshListener {
    /**
     * Null until initPage runs, so each later use goes through a safe call.
     */
    private var mCustomWrapper: CustomWrapper? = null
    /**
     * Last page object the server returned; load-more reads its nextPage, and asyData compares its
     * page with totalPage to decide whether the footer stays.
     */
    private var mPageData: PageData<SuggestionsBean>? = null
    /**
     * Stays -1 when the fragment has no arguments bundle; asyData sends it to the server as a
     * string.
     */
    private var state: Int = -1
    /**
     * The adapter holds this same list, so it is changed in place and followed by
     * notifyDataSetChanged rather than replaced.
     */
    val data = mutableListOf<SuggestionsBean>()

    companion object {

        /**
         * 传递key-value
         * @param state
         * @return A new instance of fragment ComplaintAndAdviceFragment.
         */
        @JvmStatic
        fun newInstance(state: Int): ComplaintAndAdviceFragment {
            // Putting the state in the arguments bundle lets it come back when the system
            // recreates the fragment.
            val fragment = ComplaintAndAdviceFragment()
            val args = Bundle()
            args.putInt(ARG_STATE, state)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Bundle.getInt returns 0 when the key is missing, so a bundle without ARG_STATE means
            // the unreplied list.
            state = it.getInt(ARG_STATE)
        }
    }

    /**
     * Uses view!!, so it must run only after the fragment's view exists.
     */
    override fun initPage(savedInstanceState: Bundle?) {
        view!!.findViewById<RecyclerView>(R.id.complaintAndAdvice_rl_rv).layoutManager =
            LinearLayoutManager(context)

        mCustomWrapper = CustomWrapper(object : CommonAdapter<SuggestionsBean>(
            context,
            R.layout.home_item_repairs_things_layout,
            data
        ) {
            override fun convert(holder: ViewHolder?, t: SuggestionsBean?, position: Int) {
                if (holder == null || t == null) return
                // Type 0 gets the complaint icon; any other value, such as 1 or 2, gets the advice
                // icon.
                if (0 != t.type) {
                    holder.setImageResource(
                        R.id.repairStateItem_iv_state,
                        R.mipmap.suggestions_advice
                    )
                }else{
                    holder.setImageResource(
                        R.id.repairStateItem_iv_state,
                        R.mipmap.suggestions_complaint
                    )
                }

                holder.setText(R.id.repairStateItem_tv_synopsis, t.message)
                // Any non-null reply, even an empty string, counts as replied.
                holder.setText(
                    R.id.repairStateItem_tv_type,
                    when (t.reply) {
                        null -> {
                            "未回复"
                        }
                        else -> {
                            "已回复"
                        }
                    }
                )


                holder.setText(R.id.repairStateItem_tv_date, t.createTime)
                // Opens the detail screen and passes the record id under the extra key "id".
                holder.itemView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        startActivity(
                            Intent(context, CAndADetailsActivity::class.java)
                                .putExtra("id", t.id)
                        )
                    }

                })
            }
        })
        mCustomWrapper?.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMoreRequested() {
                // Asks for page 1 when no page has loaded yet; otherwise it asks for whatever
                // nextPage the last response held.
                asyData(mPageData?.nextPage ?: 1)

            }
        })
        mCustomWrapper?.setErrorView(R.layout.layout_network_error)
        mCustomWrapper?.setEmptyView(R.layout.empty_layout)
        mCustomWrapper?.setLoadMoreView(R.layout.default_loading)

        view!!.findViewById<RecyclerView>(R.id.complaintAndAdvice_rl_rv).adapter =
            mCustomWrapper

    }


    /**
     * Registers this fragment so that a pull gesture calls onRefresh.
     */
    override fun initEvent() {
        view!!.findViewById<SwipeRefreshLayout>(R.id.complaintAndAdvice_refresh_layout)
            .setOnRefreshListener(this)
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_complaint_and_advice
    }


    /**
     * 刷新
     */
    override fun onRefresh() {
        // Page 1 makes a successful response replace the list rather than append to it.
        asyData(1)
    }

    /**
     * 执行操作
     */
    override fun initFirstData() {
        asyData(1)
    }

    /**
     * 请求接口 获取信息
     */
    private fun asyData(page: Int) {
        // The token and village id are read from preferences on each call, so a change of village
        // applies at the next request.
        CloudDao.queryComplaintAndAdviceThins(
            EasySharedPreferences.load(UserBean::class.java).access_token,
            page.toString(),
            EasySharedPreferences.load(VillageBean::class.java).villageId.toString(),
            state.toString(),
            object : BaseCallback<BaseResult<PageData<SuggestionsBean>>>() {
                override fun onSuccess(
                    call: Call<BaseResult<PageData<SuggestionsBean>>>?,
                    response: Response<BaseResult<PageData<SuggestionsBean>>>?
                ) {
                    // Hides the spinner for every response, including non-200 codes; those codes
                    // leave the list and the error state as they were.
                    Utils.hideSwipeRefreshLayout(
                        view
                            ?.findViewById<SwipeRefreshLayout>(R.id.complaintAndAdvice_refresh_layout)
                    )
                    response?.let {
                        if (it.code() == 200) {
                            val result = it.body()
                            // Only the exact message "SUCCESS" counts as success; any other
                            // message takes the toast-and-error branch.
                            if (result.message == "SUCCESS") {
                                // A load that works clears the error state an earlier failure set.
                                mCustomWrapper?.setErrorState(false)
                                mPageData = result.data
                                result.data?.content?.let {
                                    // Page 1 is a refresh or first load and replaces the list
                                    // and brings back the load-more footer; later pages append.
                                    // The clear only runs when content is non-null, so a null
                                    // page keeps the old rows.
                                    if (page == 1) {
                                        data.clear()
                                        mCustomWrapper?.setLoadMoreView(R.layout.default_loading)
                                    }
                                    data.addAll(it)
                                    // When page equals totalPage, for example page 3 of 3, the
                                    // footer is removed. If both values are null they count as 0
                                    // and also match, so the footer is removed then as well.
                                    if ((mPageData?.page ?: 0) == (mPageData?.totalPage
                                            ?: 0)
                                    ) {
                                        mCustomWrapper?.setLoadMoreView(0)
                                    }
                                    mCustomWrapper?.notifyDataSetChanged()
                                }

                            } else {
                                // Shows the server's error text and switches the wrapper to its
                                // error view, while the rows already loaded stay in data.
                                toastMessage(result.error)
                                mCustomWrapper?.setErrorState(true)
                                mCustomWrapper?.notifyDataSetChanged()
                            }
                        }
                    }

                }

                override fun onFail(
                    call: Call<BaseResult<PageData<SuggestionsBean>>>?,
                    t: Throwable?
                ) {
                    // On a transport failure the call is logged and cancelled, the spinner is
                    // hidden, and the error view is shown.
                    EasyLog.DEFAULT.e("queryComplaintAndAdviceThins--onFail：${t?.message}")
                    call?.cancel()
                    Utils.hideSwipeRefreshLayout(
                        view
                            ?.findViewById<SwipeRefreshLayout>(R.id.complaintAndAdvice_refresh_layout)
                    )
                    mCustomWrapper?.setErrorState(true)
                    mCustomWrapper?.notifyDataSetChanged()
                }

                // Retries the same page with a new callback, so a retried page 1 still replaces
                // the list.
                override fun onReQuest() {
                    asyData(page)
                }

                // Hides the spinner before exit(), so it does not keep spinning during logout.
                override fun exitLogin() {
                    Utils.hideSwipeRefreshLayout(
                        view
                            ?.findViewById<SwipeRefreshLayout>(R.id.complaintAndAdvice_refresh_layout)
                    )
                    exit()
                }

            })

    }

}

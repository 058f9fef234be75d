/*
 * Shows a paged list of repair requests in a RecyclerView, fetched through CloudDao with the
 * stored access token and village id and filtered by the state given at creation. With isMine set,
 * a second query is used. newInstance puts state and isMine into the arguments, and onCreate reads
 * them back. initPage builds a CommonAdapter over the shared data list and wraps it in
 * CustomWrapper. The first load, pull-to-refresh and the load-more footer all call asyData, whose
 * callback fills data and switches the wrapper's error and load-more views. Tapping a row opens
 * RepairsDetailsActivity with request code 100, except for cancelled requests.
 */
package com.ralrotix.propertymanagement.ui.home.repairs

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import com.haoge.easyandroid.easy.EasyLog
import com.haoge.easyandroid.easy.EasySharedPreferences
import com.ralrotix.propertymanagement.R
import com.ralrotix.propertymanagement.api.CloudDao
import com.ralrotix.propertymanagement.base.BaseCallback
import com.ralrotix.propertymanagement.base.BaseLazyFragment
import com.ralrotix.propertymanagement.base.BaseResult
import com.ralrotix.propertymanagement.bean.PageData
import com.ralrotix.propertymanagement.bean.RepairsBean
import com.ralrotix.propertymanagement.bean.UserBean
import com.ralrotix.propertymanagement.bean.VillageBean
import com.ralrotix.propertymanagement.ui.adapter.CustomWrapper
import com.ralrotix.propertymanagement.ui.adapter.OnLoadMoreListener
import com.ralrotix.propertymanagement.ui.neighborhood.utils.Utils
import com.zhy.adapter.recyclerview.CommonAdapter
import com.zhy.adapter.recyclerview.base.ViewHolder
import java.text.SimpleDateFormat
import java.util.Date
import retrofit2.Call
import retrofit2.Response

/**
 * Bundle keys written by newInstance and read in onCreate; both sides must use the same key.
 */
private const val ARG_STATE = "state"
private const val ARG_MINE = "isHome"
/**
 * Int state codes; whatever state newInstance receives is passed unchanged by asyData to the
 * query.
 */
const val STATE_HOME_NORMAL = 0
const val STATE_HOME_INIT = 1
const val STATE_HOME_PROCESSING = 2
const val STATE_HOME_PROCESSED = 3//已处理

class RepairsFragment : BaseLazyFragment(), SwipeRefreshLayout.OnRefreshListener {
    /**
     * Paging info from the last successful response; it is null until then, so load-more falls
     * back to page 1.
     */
    private var mPageData: PageData<RepairsBean>? = null
    /**
     * The CommonAdapter holds this same list, so asyData changes it in place and then notifies the
     * wrapper.
     */
    val data: MutableList<RepairsBean> = mutableListOf()
    /**
     * Stays -1 only when arguments is null; if arguments exist but lack the key, getInt returns 0.
     */
    private var state = -1
    private var isMine = false

    companion object {
        @JvmStatic
        fun newInstance(state: Int, isMine: Boolean) =
            RepairsFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_STATE, state)
                    putBoolean(ARG_MINE, isMine)
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            state = it.getInt(ARG_STATE)
            isMine = it.getBoolean(ARG_MINE, false)
        }
    }

    private var mCustomWrapper: CustomWrapper? = null
    /**
     * Uses view!!, so the layout from getLayoutId must already be inflated when this runs.
     */
    override fun initPage(savedInstanceState: Bundle?) {
        view!!.findViewById<RecyclerView>(R.id.repairsFragment_rl_rv).apply {
            layoutManager = LinearLayoutManager(this@RepairsFragment.context)
            val commonAdapter = object : CommonAdapter<RepairsBean>(
                this@RepairsFragment.context,
                R.layout.home_item_repairs_things_layout,
                data
            ) {
                // The suppression covers SimpleDateFormat built without a Locale; a new formatter
                // is made on every bind.
                @SuppressLint("SimpleDateFormat")
                override fun convert(holder: ViewHolder?, t: RepairsBean?, position: Int) {
                    holder?.let {
                        t?.let { repair ->
                            if (repair.status == "init") {
                                holder.setImageResource(
                                    R.id.repairStateItem_iv_state,
                                    R.mipmap.repairs_state_init
                                )
                            } else if (repair.status == "processing") {
                                holder.setImageResource(
                                    R.id.repairStateItem_iv_state,
                                    R.mipmap.repairs_state_processing
                                )
                            } else if (repair.status == "cancel") {
                                holder.setImageResource(
                                    R.id.repairStateItem_iv_state,
                                    R.mipmap.repairs_state_cancel
                                )
                            } else {
                                holder.setImageResource(
                                    R.id.repairStateItem_iv_state,
                                    R.mipmap.repairs_state_processed
                                )
                            }
                            holder.setText(R.id.repairStateItem_tv_synopsis, repair.content)
                            holder.setText(R.id.repairStateItem_tv_type, repair.propertyRepairName)
                            holder.setText(
                                R.id.repairStateItem_tv_date,
                                SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(repair.createTime))
                            )
                            // Holders are recycled, so the listener is set again on each bind and
                            // captures this row's repair.
                            holder.itemView.setOnClickListener {
                                if (repair.status == "cancel") {
                                    toastMessage("当前报修用户已取消")
                                } else {
                                    startActivityForResult(
                                        Intent(this@RepairsFragment.context, RepairsDetailsActivity::class.java).putExtra(
                                            "uuid", repair.uuid
                                        ),
                                        100
                                    )
                                }

                            }

                        }
                    }
                }
            }
            // Load-more asks for the nextPage of the last response, or page 1 when nothing has
            // loaded yet.
            mCustomWrapper = CustomWrapper(commonAdapter).apply {
                setOnLoadMoreListener(object : OnLoadMoreListener {
                    override fun onLoadMoreRequested() {
                        asyData(mPageData?.nextPage ?: 1)
                    }
                })
            }
            // Layouts the wrapper shows for a failed load, an empty list and the paging footer.
            mCustomWrapper?.setErrorView(R.layout.layout_network_error)
            mCustomWrapper?.setEmptyView(R.layout.empty_layout)
            mCustomWrapper?.setLoadMoreView(R.layout.default_loading)
            adapter = mCustomWrapper
        }
    }

    override fun initFirstData() {
        asyData(1)
    }

    /**
     * Sends one page request, with page as a 1-based number turned into a string; page 1 replaces
     * the list and later pages append to it.
     */
    private fun asyData(page: Int) {
        val callback = object : BaseCallback<BaseResult<PageData<RepairsBean>>>() {
            // Retrying starts the same page again with a fresh callback, so the list is not
            // cleared unless the page is 1.
            override fun onReQuest() {
                asyData(page)
            }

            override fun onSuccess(
                call: Call<BaseResult<PageData<RepairsBean>>>?,
                response: Response<BaseResult<PageData<RepairsBean>>>?
            ) {
                // The refresh spinner is hidden on every outcome, including a non-200 code, which
                // otherwise changes nothing.
                Utils.hideSwipeRefreshLayout(view?.findViewById<SwipeRefreshLayout>(R.id.repairs_refresh_layout))
                response?.let {
                    if (it.code() == 200) {
                        val result = it.body()
                        // Only the message "SUCCESS" counts as success; any other value toasts
                        // result.error and keeps the rows already loaded.
                        if (result.message == "SUCCESS") {
                            // A load that works clears the error state an earlier failure set.
                            mCustomWrapper?.setErrorState(false)

                            // mPageData is replaced even if content is null, so the next load-more
                            // uses the new nextPage.
                            mPageData = result.data
                            // When content is null, data is left as is and the adapter is not
                            // notified.
                            result.data?.content?.let { rows ->
                                if (page == 1) {
                                    data.clear()
                                    // Paging restarts, also after the last page turned it off.
                                    mCustomWrapper?.setLoadMoreView(R.layout.default_loading)
                                }
                                data.addAll(rows)
                                // Last page reached: hide the load-more footer
                                if (mPageData?.page ?: 0 == mPageData?.totalPage ?: 0) {
                                    mCustomWrapper?.setLoadMoreView(0)

                                }
                                mCustomWrapper?.notifyDataSetChanged()

                            }
                        } else {
                            toastMessage(result.error)
                            // The error view is switched on while the old rows stay in data.
                            mCustomWrapper?.setErrorState(true)
                            mCustomWrapper?.notifyDataSetChanged()
                        }
                    }


                }
            }

            override fun onFail(call: Call<BaseResult<PageData<RepairsBean>>>?, t: Throwable?) {
                // The failed call is cancelled before the error state is shown.
                call?.cancel()
                Utils.hideSwipeRefreshLayout(view?.findViewById<SwipeRefreshLayout>(R.id.repairs_refresh_layout))
                EasyLog.DEFAULT.e("queryRepairsThins——onFail:${t?.message}")
                mCustomWrapper?.setErrorState(true)
                mCustomWrapper?.notifyDataSetChanged()
            }

            // The server reported the login as no longer valid; the spinner is hidden before
            // exit() from the base class runs.
            override fun exitLogin() {
                Utils.hideSwipeRefreshLayout(view?.findViewById<SwipeRefreshLayout>(R.id.repairs_refresh_layout))
                exit()
            }
        }
        // isMine picks queryMyRepairsThins over queryRepairsThins. Both take the same token, page,
        // village id and state.
        if (isMine)
            // The token and village id are loaded from preferences on each request, so every
            // request uses the values stored at that moment.
            CloudDao.queryMyRepairsThins(
                EasySharedPreferences.load(UserBean::class.java).access_token,
                page.toString(),
                EasySharedPreferences.load(VillageBean::class.java).villageId.toString(),
                state,
                callback
            )
        else
            CloudDao.queryRepairsThins(
                EasySharedPreferences.load(UserBean::class.java).access_token,
                page.toString(),
                EasySharedPreferences.load(VillageBean::class.java).villageId.toString(),
                state,
                callback
            )
    }

    /**
     * Registers this fragment as the refresh listener; view!! has the same precondition as in
     * initPage.
     */
    override fun initEvent() {
        view!!.findViewById<SwipeRefreshLayout>(R.id.repairs_refresh_layout)
            .setOnRefreshListener(this)
    }

    /**
     * A pull-to-refresh loads page 1. On success, onSuccess clears data and shows the load-more
     * footer again.
     */
    override fun onRefresh() {
        asyData(1)
    }

    /**
     * This layout must contain repairs_refresh_layout and repairsFragment_rl_rv, the ids looked up
     * in this class.
     */
    override fun getLayoutId(): Int {
        return R.layout.home_fragment_repairs
    }
}

/*
 * Shows one paged list of comment entries filtered by a state code, reloading from the first page
 * on first display, pull-to-refresh or a re-request, and fetching the next page when the list's
 * load-more footer asks for it. Each request goes through asyData, which sends the stored access
 * token, village id, page and state to CloudDao. The reply then fills the shared data list behind
 * a CustomWrapper-wrapped CommonAdapter, switching between list, empty, error and load-more views.
 * initPage must run before any reply arrives, since replies only reach the screen through the
 * wrapper it builds.
 */
package com.ralrotix.propertymanagement.ui.home.comment

import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.TextView

import com.haoge.easyandroid.easy.EasyLog
import com.haoge.easyandroid.easy.EasySharedPreferences
import com.ralrotix.propertymanagement.R
import com.ralrotix.propertymanagement.api.CloudDao
import com.ralrotix.propertymanagement.base.BaseCallback
import com.ralrotix.propertymanagement.base.BaseLazyFragment
import com.ralrotix.propertymanagement.base.BaseResult
import com.ralrotix.propertymanagement.bean.CommentEntity
import com.ralrotix.propertymanagement.bean.PageData
import com.ralrotix.propertymanagement.bean.UserBean
import com.ralrotix.propertymanagement.bean.VillageBean
import com.ralrotix.propertymanagement.ui.adapter.CustomWrapper
import com.ralrotix.propertymanagement.ui.adapter.OnLoadMoreListener
import com.ralrotix.propertymanagement.ui.neighborhood.utils.Utils
import com.zhy.adapter.recyclerview.CommonAdapter
import com.zhy.adapter.recyclerview.base.ViewHolder
import kotlinx.android.synthetic.main.fragment_comment.*

import retrofit2.Call
import retrofit2.Response

private const val ARG_STATE = "state"

class CommentFragment:BaseLazyFragment(),SwipeRefreshLayout.OnRefreshListener{
    /**
     * Sent to the server as text; stays -1 when the fragment was made without arguments, and
     * newInstance is the way to set it.
     */
    private var state = -1
    /**
     * The adapter holds this same list instance, so asyData edits it in place and then notifies
     * the wrapper; replacing it would leave the adapter showing a stale list.
     */
    val data = mutableListOf<CommentEntity>()
    private var mCustomWrapper: CustomWrapper? = null
    /**
     * Last page metadata from the server: load-more reads nextPage from it and the last-page check
     * compares its page with totalPage.
     */
    private var mPageData: PageData<CommentEntity>? = null

    /**
     * Pull-to-refresh always restarts at page 1, which replaces the list instead of appending to
     * it.
     */
    override fun onRefresh() {
        asyData(1)
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param state code(-1,0,1)
         * @return A new instance of fragment CommentFragment.
         */
        @JvmStatic
        fun newInstance(state: Int) =
            CommentFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_STATE, state)
                }
            }
    }
    override fun getLayoutId(): Int {
        return R.layout.fragment_comment
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            state = it.getInt(ARG_STATE)
        }
    }

    override fun initFirstData() {
        asyData(1)
    }

    override fun initPage(savedInstanceState: Bundle?) {
        comment_rl_rv.layoutManager =  LinearLayoutManager(hostActivity)
        //做Adpater包装
        mCustomWrapper = CustomWrapper(object  : CommonAdapter<CommentEntity>(hostActivity,R.layout.home_item_repairs_things_layout,data){
            override fun convert(holder: ViewHolder?, t: CommentEntity?, position: Int) {
                holder?.let {
                    t?.let {
                        // Only the exact text "0" gets the underway icon; any other value, null
                        // included, gets the finished icon.
                        if(it.es == "0")
                            holder.setImageResource(R.id.repairStateItem_iv_state,R.mipmap.comment_underway)
                        else
                            holder.setImageResource(R.id.repairStateItem_iv_state,R.mipmap.comment_finished)
                        holder.setText(R.id.repairStateItem_tv_synopsis,it.title)
                        // createTime must have at least ten characters or subSequence throws; its
                        // first ten characters, then "--", then end make up the date range line.
                        holder.setText(R.id.repairStateItem_tv_allDate,it.createTime.subSequence(0,10).toString()+"--"+it.end)
                        holder.getView<TextView>(R.id.repairStateItem_tv_date).visibility = View.GONE
                        holder.getView<TextView>(R.id.repairStateItem_tv_type).visibility = View.GONE
                        holder.getView<TextView>(R.id.repairStateItem_tv_allDate).visibility = View.VISIBLE
                        // Launched through the host activity with request code 200, so the result
                        // goes to that activity's onActivityResult rather than to this fragment.
                        holder.itemView.setOnClickListener { _ ->
                            hostActivity.startActivityForResult(Intent(context,CommentDetailsActivity::class.java)
                                .putExtra("id",it.id),200)
                        }
                    }
                }
            }

        })
        mCustomWrapper?.setOnLoadMoreListener(object :OnLoadMoreListener{
            override fun onLoadMoreRequested() {
                // Before any page has loaded, or when nextPage is null, this asks for page 1
                // again, which replaces the list instead of adding to it.
                asyData(mPageData?.nextPage?:1)
            }

        })
        mCustomWrapper?.setErrorView(R.layout.layout_network_error)
        mCustomWrapper?.setEmptyView(R.layout.empty_layout)
        mCustomWrapper?.setLoadMoreView(R.layout.default_loading)
        comment_rl_rv.adapter = mCustomWrapper
    }

    override fun initEvent() {
        comment_refresh_layout.setOnRefreshListener(this)
    }

    /**
     * page is 1-based; a reply for page 1 replaces the list and any higher page is appended to it.
     */
    private fun asyData(page:Int){
        CloudDao.queryHomeComents(EasySharedPreferences.load(UserBean::class.java).access_token,page.toString(),
            EasySharedPreferences.load(VillageBean::class.java).villageId.toString(),
            state.toString(),
            object :BaseCallback<BaseResult<PageData<CommentEntity>>>(){
            override fun onSuccess(
                call: Call<BaseResult<PageData<CommentEntity>>>?,
                response: Response<BaseResult<PageData<CommentEntity>>>?
            ) {
                // Runs for every reply that arrives; a non-200 HTTP code gets no further handling,
                // so the list and the wrapper state stay as they were.
                Utils.hideSwipeRefreshLayout(comment_refresh_layout)
                if (response?.code() == 200) {
                    val body = response.body()
                    if (body.message == "SUCCESS") {
                        // A load that works clears the error state an earlier failure set.
                        mCustomWrapper?.setErrorState(false)
                        mPageData = body.data
                        val content = body.data?.content
                        if (content != null) {
                            // Page 1 (first load, pull-to-refresh, re-request) replaces the list
                            // and brings back the load-more footer; any later page is appended
                            // to what is already shown.
                            if (page == 1) {
                                data.clear()
                                mCustomWrapper?.setLoadMoreView(R.layout.default_loading)
                            }
                            data.addAll(content)
                            // With totalPage 3: page 1 replaces the list, load-more fetches 2 and
                            // then 3, and at page 3 the footer layout is set to 0; a later refresh
                            // restores default_loading.
                            if (mPageData?.page  == mPageData?.totalPage) {
                                mCustomWrapper?.setLoadMoreView(0)
                            }
                        } else {
                            // A successful reply with no content empties the list, leaving the
                            // wrapper to show its empty view.
                            data.clear()
                        }
                        mCustomWrapper?.notifyDataSetChanged()
                    } else {
                        // The server's own error text is shown and the error view is set, but the
                        // data already loaded is kept.
                        toastMessage(body.error)
                        mCustomWrapper?.setErrorState(true)
                        mCustomWrapper?.notifyDataSetChanged()
                    }
                }
            }

            override fun onFail(call: Call<BaseResult<PageData<CommentEntity>>>?, t: Throwable?) {
                // A failed call is cancelled and logged, the spinner is stopped, and the error
                // view is shown in place of the list.
                call?.cancel()
                EasyLog.DEFAULT.e("queryHomeComents--onFail:"+t?.message)
                Utils.hideSwipeRefreshLayout(comment_refresh_layout)
                mCustomWrapper?.setErrorState(true)
                mCustomWrapper?.notifyDataSetChanged()
            }

            // A re-request from the callback starts again at page 1.
            override fun onReQuest() {
                asyData(1)
            }

            // The spinner is stopped before exit() so it does not keep spinning after a forced
            // logout.
            override fun exitLogin() {
                Utils.hideSwipeRefreshLayout(comment_refresh_layout)
                exit()
            }

        })
    }
}

/*
 * Lists the people of one role type in a RecyclerView wrapped by CustomWrapper, which also holds
 * error and empty layouts. The type comes from the arguments set by newInstance. Every load goes
 * through asyData, whether it comes from initFirstData, a swipe refresh or the host's reload.
 * Results replace the shared data list in place, and the wrapper is then told to redraw, with its
 * error state set on a failed reply or on empty content. Tapping a row starts the detail screen
 * from the host activity, so the host handles its result.
 */
package com.ralrotix.propertymanagement.ui.home.Personnel

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.haoge.easyandroid.easy.EasyLog
import com.haoge.easyandroid.easy.EasySharedPreferences
import com.ralrotix.propertymanagement.R
import com.ralrotix.propertymanagement.api.CloudDao
import com.ralrotix.propertymanagement.base.BaseCallback
import com.ralrotix.propertymanagement.base.BaseLazyFragment
import com.ralrotix.propertymanagement.base.BaseResult
import com.ralrotix.propertymanagement.bean.PageData
import com.ralrotix.propertymanagement.bean.RepairPerson
import com.ralrotix.propertymanagement.bean.UserBean
import com.ralrotix.propertymanagement.bean.VillageBean
import com.ralrotix.propertymanagement.ui.adapter.CustomWrapper
import com.ralrotix.propertymanagement.ui.neighborhood.utils.Utils
import com.ralrotix.propertymanagement.ui.widget.MarginDecoration
import com.ralrotix.propertymanagement.ui.widget.MarginDecorationCallback
import com.zhy.adapter.recyclerview.CommonAdapter
import com.zhy.adapter.recyclerview.base.ViewHolder
import kotlinx.android.synthetic.main.home_fragment_super_people.*

import retrofit2.Call
import retrofit2.Response

private const val ARG_TYPE = "type"


/**
 * A simple [Fragment] subclass.
 * Use the [SuperPeopleFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class SuperPeopleFragment : BaseLazyFragment(), SwipeRefreshLayout.OnRefreshListener {
    /**
     * Wraps the row adapter; it is null until initPage runs, so callbacks reach it with safe
     * calls.
     */
    private var mCustomWrapper: CustomWrapper? = null
    /**
     * Rows shown by the list; the adapter is built over this list, so loads edit it with clear and
     * addAll rather than assigning a new one.
     */
    private val data = mutableListOf<RepairPerson>()

    /**
     * Role filter sent with every query; empty for the all-roles tab.
     */
    private var type: String = ""

    override fun initPage(savedInstanceState: Bundle?) {
        superPeople_rl_rv.layoutManager = LinearLayoutManager(context)
        mCustomWrapper = CustomWrapper(object : CommonAdapter<RepairPerson>(context, R.layout.home_item_people_layout, data) {
            override fun convert(holder: ViewHolder?, t: RepairPerson?, position: Int) {
                holder?.let {
                    t?.let {
                        holder.setText(R.id.item_tv_name, it.userName)
                        holder.setText(R.id.item_tv_mobile, it.telephone)
                        // Only rows with a url load a head image, circle-cropped by Glide.
                        it.url?.let { url ->
                            Glide.with(context!!).load(url).apply(RequestOptions().circleCrop())
                                    .into(holder.getView<ImageView>(R.id.item_iv_personHead))
                        }
                        // Started from hostActivity with REQ_ROLEDETAIL so SuperPeopleActivity
                        // gets the result and reloads every tab; the row's telephone goes as the
                        // mobile extra.
                        holder.itemView.setOnClickListener { _ ->
                            hostActivity.startActivityForResult(Intent(mContext, RoleDetailsActivity::class.java)
                                    .putExtra("mobile", it.telephone), REQ_ROLEDETAIL)
                        }
                    }
                }
            }
        })
        superPeople_rl_rv.addItemDecoration(MarginDecoration(object : MarginDecorationCallback {
            override fun onGetItemOffsets(outRect: Rect?, position: Int) {
                // The first item gets space above and below, the others only below, so the gaps
                // are even. Example: space of 12 px gives the first row 12 on top and every row 12
                // underneath.
                val space = hostActivity.resources.getDimension(R.dimen.space_height).toInt()
                if (position == 0) {
                    outRect?.set(0, space, 0, space)
                } else {
                    outRect?.set(0, 0, 0, space)
                }
            }
        }))
        superPeople_rl_rv.adapter = mCustomWrapper
        mCustomWrapper?.setErrorView(R.layout.layout_network_error)
        mCustomWrapper?.setEmptyView(R.layout.empty_layout)
    }

    override fun initFirstData() {
        asyData()
    }

    /**
     * Sends the query for this page's type with the saved token and village id.
     */
    private fun asyData() {
        Utils.hideSwipeRefreshLayout(superPeople_refresh_layout)
        CloudDao.queryRepairRole(EasySharedPreferences.load<UserBean>().access_token,
                EasySharedPreferences.load<VillageBean>().villageId.toString(),
                type,
                object : BaseCallback<BaseResult<PageData<RepairPerson>>>() {
                    override fun onSuccess(call: Call<BaseResult<PageData<RepairPerson>>>?, response: Response<BaseResult<PageData<RepairPerson>>>?) {
                        hideLoadingDialog()
                        response?.let {
                            if (it.code() == 200) {
                                val result = response.body()
                                if (result.message == "SUCCESS") {
                                    // A load that works clears the error state an earlier failure set.
                                    mCustomWrapper?.setErrorState(false)
                                    // Null content keeps the previous rows in data and turns on
                                    // the error state; otherwise the new content replaces all
                                    // rows.
                                    result.data?.content?.let { p ->
                                        data.clear()
                                        data.addAll(p)

                                    } ?: mCustomWrapper?.setErrorState(true)
                                    mCustomWrapper?.notifyDataSetChanged()

                                } else {
                                    // A reply without SUCCESS shows the server's error text and
                                    // switches the list to its error state.
                                    toastMessage(result.error)
                                    mCustomWrapper?.setErrorState(true)
                                    mCustomWrapper?.notifyDataSetChanged()
                                }
                            }
                        }
                    }

                    override fun onFail(call: Call<BaseResult<PageData<RepairPerson>>>?, t: Throwable?) {
                        EasyLog.DEFAULT.e("queryRepairRole——onFail:${t?.message}")
                        Utils.hideSwipeRefreshLayout(superPeople_refresh_layout)
                        call?.cancel()
                        // A network failure also switches to the error state and leaves data as it
                        // was.
                        mCustomWrapper?.setErrorState(true)
                        mCustomWrapper?.notifyDataSetChanged()
                    }

                    override fun onReQuest() {
                        // A retry goes through the base class initData, not straight to asyData.
                        initData()
                    }

                    override fun exitLogin() {
                        Utils.hideSwipeRefreshLayout(superPeople_refresh_layout)
                        exit()
                    }
                })
    }

    override fun initEvent() {
        // Pull-to-refresh calls onRefresh, which runs the same query again.
        superPeople_refresh_layout.setOnRefreshListener(this)
    }

    override fun onRefresh() {
        asyData()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The system keeps the arguments when it recreates the fragment, so type survives
            // where a constructor field would not.
            type = it.getString(ARG_TYPE)
        }
    }

    /**
     * @return 页面id
     */
    override fun getLayoutId(): Int = R.layout.home_fragment_super_people

    /**
     * newInstance is the only place type is put into the arguments, and the activity creates every
     * page through it.
     */
    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param type repair-role type of this page.
         * @return A new instance of fragment SuperPeopleFragment.
         */
        @JvmStatic
        fun newInstance(type: String) =
                SuperPeopleFragment().apply {
                    arguments = Bundle().apply {
                        putString(ARG_TYPE, type)
                    }
                }
    }
}

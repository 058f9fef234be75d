/*
 * Shows a pull-to-refresh list of service hotline numbers for one type uuid, fetched from the
 * cloud for the village stored in preferences. The type uuid arrives through the fragment
 * arguments and is read in onCreate. Loading happens on the first lazy display and again on each
 * swipe, and each load refills a list that a CommonAdapter renders through CustomWrapper, which
 * adds error and empty layouts. Tapping a row expands it to show a dial button. Delete and edit
 * actions go through the host ServiceHotLineActivity, which rebuilds its fragments after a delete
 * and receives the edit result.
 */
package com.ralrotix.propertymanagement.ui.home.hotline

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.Gson
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.haoge.easyandroid.easy.EasyLog
import com.haoge.easyandroid.easy.EasySharedPreferences
import com.ralrotix.propertymanagement.R
import com.ralrotix.propertymanagement.api.CloudDao
import com.ralrotix.propertymanagement.base.BaseCallback
import com.ralrotix.propertymanagement.base.BaseLazyFragment
import com.ralrotix.propertymanagement.base.BaseResult
import com.ralrotix.propertymanagement.bean.HotLineBean
import com.ralrotix.propertymanagement.bean.UserBean
import com.ralrotix.propertymanagement.bean.VillageBean
import com.ralrotix.propertymanagement.ui.adapter.CustomWrapper
import com.ralrotix.propertymanagement.ui.neighborhood.utils.Utils
import com.zhy.adapter.recyclerview.CommonAdapter
import com.zhy.adapter.recyclerview.base.ViewHolder
import retrofit2.Call
import retrofit2.Response

/**
 * Bundle key that newInstance writes the type uuid under and onCreate reads it back from.
 */
private const val ARG_TYPE_UUID = "uuid"

class ServiceHotLineFragment : BaseLazyFragment(), SwipeRefreshLayout.OnRefreshListener {
    private var uuid: String? = null
    /**
     * The adapter renders this list directly, so every reload must mutate it rather than replace
     * it.
     */
    private val data = mutableListOf<HotLineBean>()
    /**
     * Null until initPage runs, which is why the network callbacks reach it only through safe
     * calls.
     */
    private var mCustomWrapper: CustomWrapper? = null
    override fun getLayoutId(): Int = R.layout.fragment_service_hot_line


    /**
     * Without a type uuid from the arguments, a swipe sends no request at all.
     */
    override fun onRefresh() {
       if (uuid!=null) asyData(uuid!!)
    }

    override fun initEvent() {
    }

    override fun initPage(savedInstanceState: Bundle?) {
        // The non-null assertion relies on initPage running only after the fragment view exists.
        val rv: RecyclerView = view!!.findViewById(R.id.hotLineFragment_rl_rv)
        rv.layoutManager = LinearLayoutManager(context)
        mCustomWrapper = CustomWrapper(object : CommonAdapter<HotLineBean>(context, R.layout.home_item_services_layout, data) {
            // Position of the expanded row; -1 when none is selected
            var selectPosition: Int = -1
            override fun convert(holder: ViewHolder?, t: HotLineBean?, position: Int) {
                if (holder == null) return
                if (t == null) return

                holder.setText(R.id.item_tv_name, t.name)
                holder.setText(R.id.item_tv_mobile, t.telephone)
                // An expanded row shows the dial button and hides the icon; every other row shows
                // the icon and a reserved but invisible dial slot.
                if (position == selectPosition) {
                    holder.getView<TextView>(R.id.item_tv_call).visibility = View.VISIBLE
                    holder.itemView.isSelected = true
                    holder.getView<LinearLayout>(R.id.item_edit_layout).visibility=View.VISIBLE
                    holder.getView<ImageView>(R.id.item_iv_adminIcon).visibility = View.GONE
                } else {
                    holder.getView<TextView>(R.id.item_tv_call).visibility = View.INVISIBLE
                    holder.itemView.isSelected = false
                    holder.getView<LinearLayout>(R.id.item_edit_layout).visibility=View.GONE
                    holder.getView<ImageView>(R.id.item_iv_adminIcon).visibility = View.VISIBLE
                    // For example, updatePerson equal to "admin" gives the cloud icon, and any
                    // other value, including null, gives the property icon.
                    holder.setImageResource(R.id.item_iv_adminIcon, if (t.updatePerson == "admin") R.mipmap.sn_clound_icon else R.mipmap.property_icon)
                }
                // This runs after the selection branch and overrides it, so edit controls depend
                // only on the stored administrator flag and appear on every row for
                // administrators.
                holder.getView<LinearLayout>(R.id.item_edit_layout).visibility=if ( EasySharedPreferences.load(VillageBean::class.java).isAdministrator) View.VISIBLE else View.GONE
                holder.getView<TextView>(R.id.item_tv_call).setOnClickListener {
                    val intent = Intent(Intent.ACTION_DIAL)
                    // ACTION_DIAL opens the dialer with the number filled in but does not place
                    // the call.
                    intent.data = Uri.parse("tel:" + t.telephone)
                    startActivity(intent)
                }
                holder.getView<TextView>(R.id.itemEdit_tv_delete).setOnClickListener {
                    // Only the positive button deletes; dismissing or choosing the other button
                    // leaves the entry.
                    showCancelDialog("温馨提示", "确认删除此条号码吗？", MaterialDialog.SingleButtonCallback { _, which ->
                        if (DialogAction.POSITIVE == which)
                            deleteHotLine(t.uuid)
                    })
                }
                holder.getView<TextView>(R.id.itemEdit_tv_update).setOnClickListener {
                    (hostActivity as ServiceHotLineActivity).apply {
                        // The result comes back to the host activity under REQ_EDIT, not to this
                        // fragment.
                        startActivityForResult(Intent(this, AddServiceLineActivity::class.java)
                                .putExtra("info", Gson().toJson(t))
                                .putExtra("data",Gson().toJson(titles))
                                .putExtra("states", false), REQ_EDIT)
                    }


                }
                // position is captured at bind time. The full refresh rebinds on a later layout
                // pass, by which point selectPosition holds the new value, so tapping the third
                // row expands row 2 and collapses the previously expanded one.
                holder.itemView.setOnClickListener {
                    it.isSelected = true
                    holder.getView<TextView>(R.id.item_tv_call).visibility = View.VISIBLE
                    view!!.findViewById<RecyclerView>(R.id.hotLineFragment_rl_rv).adapter!!.notifyDataSetChanged()
                    selectPosition = position
                    holder.getView<LinearLayout>(R.id.item_edit_layout).visibility=if ( EasySharedPreferences.load(VillageBean::class.java).isAdministrator) View.VISIBLE else View.GONE
                }

            }
        })
        // CustomWrapper switches to these layouts for its error state and its empty state.
        mCustomWrapper?.setErrorView(R.layout.layout_network_error)
        mCustomWrapper?.setEmptyView(R.layout.empty_layout)
        rv.adapter = mCustomWrapper
        // Registers this fragment so that each swipe reaches onRefresh.
        view!!.findViewById<SwipeRefreshLayout>(R.id.serviceHotLine_refresh_layout).setOnRefreshListener(this)
    }

    /**
     * Deletes one hotline by its uuid using the stored access token. Only HTTP 200 with message
     * SUCCESS counts as done; any other status code just hides the spinner.
     */
    internal fun deleteHotLine(hotLineUuid: String?) {
        CloudDao.deleteServiceHotLine(EasySharedPreferences.load(UserBean::class.java).access_token, hotLineUuid, object : BaseCallback<BaseResult<Any>>() {
            override fun onSuccess(call: Call<BaseResult<Any>>?, response: Response<BaseResult<Any>>?) {
                // Safe calls are used because the fragment view may already be gone when the
                // response arrives.
                Utils.hideSwipeRefreshLayout(view?.findViewById<SwipeRefreshLayout>(R.id.serviceHotLine_refresh_layout))
                response?.let {
                    when (it.code()) {
                        200 -> {
                            val result = response.body()
                            if (result.message == "SUCCESS") {
                                // On success the host rebuilds its fragments, so the list reloads
                                // from scratch instead of being edited locally.
                                toastMessage("删除成功")
                                (hostActivity as ServiceHotLineActivity).initFragment(false)

                            } else toastMessage(result.error)

                        }
                    }

                }
            }

            override fun onFail(call: Call<BaseResult<Any>>?, t: Throwable?) {
                EasyLog.DEFAULT.e("deleteServiceHotLine-onFail:" + t?.message)
                // Cancels the failed call before the spinner is hidden.
                call?.cancel()
                Utils.hideSwipeRefreshLayout(view?.findViewById<SwipeRefreshLayout>(R.id.serviceHotLine_refresh_layout))
            }

            // Retries the same delete when the base callback asks for it.
            override fun onReQuest() {
                deleteHotLine(hotLineUuid)
            }

            // Session loss is handed to exit() rather than handled here.
            override fun exitLogin() {
                exit()
            }

        })
    }


    companion object {

        /**
         * JvmStatic lets Java callers use ServiceHotLineFragment.newInstance directly.
         */
        @JvmStatic
        fun newInstance(typeUuid: String) =
                ServiceHotLineFragment().apply {
                    arguments = Bundle().apply {
                        putString(ARG_TYPE_UUID, typeUuid)

                    }
                }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments, uuid stays null, and both the first load and refresh then do nothing.
        arguments?.let {
            uuid = it.getString(ARG_TYPE_UUID)
        }
    }

    /**
     * Called for the first lazy display; it loads only when a type uuid was supplied.
     */
    override fun initFirstData() {
        uuid?.apply { asyData(this) }

    }

    /**
     * Queries the hotlines of one type for the stored village, sending the village id as a string
     * along with the access token.
     */
    private fun asyData(typeUuid: String) {
        CloudDao.queryServicesHotLine(EasySharedPreferences.load(UserBean::class.java).access_token, typeUuid, EasySharedPreferences.load(VillageBean::class.java).villageId.toString(), object : BaseCallback<BaseResult<List<HotLineBean>>>() {
            override fun onSuccess(call: Call<BaseResult<List<HotLineBean>>>?, response: Response<BaseResult<List<HotLineBean>>>?) {
                Utils.hideSwipeRefreshLayout(view?.findViewById<SwipeRefreshLayout>(R.id.serviceHotLine_refresh_layout))
                response?.let {
                    when (it.code()) {
                        200 -> {
                            val result = response.body()
                            // Only a SUCCESS message replaces the list. A null data field leaves
                            // the old rows and state untouched, with no refresh.
                            if (result.message == "SUCCESS") {
                                result.data?.apply {
                                    try {
                                        // The adapter holds this same list, so it must be changed
                                        // in place rather than reassigned. A load that now works
                                        // clears the error state an earlier failure set.
                                        data.clear()
                                        data.addAll(this)
                                        mCustomWrapper?.apply { setErrorState(false) }
                                        mCustomWrapper?.apply { notifyDataSetChanged() }
                                    } catch (e: Exception) {
                                        mCustomWrapper?.apply { setErrorState(true) }
                                        mCustomWrapper?.apply { notifyDataSetChanged() }

                                    }


                                }
                            } else {
                                // A server-side failure shows the server's error text and switches
                                // the wrapper to its error layout.
                                toastMessage(result.error)
                                mCustomWrapper?.apply { setErrorState(true) }
                                mCustomWrapper?.apply { notifyDataSetChanged() }

                            }
                        }
                        else -> {}

                    }

                }

            }

            // A network failure keeps the old rows in the list but shows the error layout and
            // stops the spinner.
            override fun onFail(call: Call<BaseResult<List<HotLineBean>>>?, t: Throwable?) {
                EasyLog.DEFAULT.e("queryServicesHotLine——onFail：" + t?.message)
                mCustomWrapper?.apply { setErrorState(true) }
                mCustomWrapper?.apply { notifyDataSetChanged() }
                Utils.hideSwipeRefreshLayout(view?.findViewById<SwipeRefreshLayout>(R.id.serviceHotLine_refresh_layout))
            }

            // This retries with the same typeUuid after the base callback asks for it.
            override fun onReQuest() {
                asyData(typeUuid)
            }

            // Session loss is handed to exit(), the same as in deleteHotLine.
            override fun exitLogin() {
                exit()
            }

        })
    }

}

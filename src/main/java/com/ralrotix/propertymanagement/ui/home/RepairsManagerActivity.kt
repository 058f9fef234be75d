/*
 * Shows the village's repair types in a four-column grid, with an add tile kept as the last item.
 * initData loads the types over the network, replaces the list contents, appends the add tile and
 * refreshes the grid. Tapping the add tile opens RepairsTypeActivity with the current types as
 * JSON, and a RESULT_OK reply for REQ_TYPE runs initData again so the grid shows the edited types.
 */
package com.ralrotix.propertymanagement.ui.home

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.haoge.easyandroid.easy.EasyLog
import com.haoge.easyandroid.easy.EasySharedPreferences
import com.ralrotix.propertymanagement.R
import com.ralrotix.propertymanagement.api.CloudDao
import com.ralrotix.propertymanagement.base.BaseActivity
import com.ralrotix.propertymanagement.base.BaseCallback
import com.ralrotix.propertymanagement.base.BaseResult
import com.ralrotix.propertymanagement.bean.RepairTypeBean
import com.ralrotix.propertymanagement.bean.UserBean
import com.ralrotix.propertymanagement.bean.VillageBean
import com.zhy.adapter.recyclerview.CommonAdapter
import com.zhy.adapter.recyclerview.base.ViewHolder
import kotlinx.android.synthetic.main.home_activity_repairs_manager.*

import retrofit2.Call
import retrofit2.Response

/**
 * Request code that links the add tile's startActivityForResult call with the check in
 * onActivityResult.
 */
private const val REQ_TYPE = 100

class RepairsManagerActivity : BaseActivity() {

    /**
     * Repair types given to the grid adapter, with the add tile as the final element; initData
     * refills it in place and then notifies the adapter.
     */
    val data: MutableList<RepairTypeBean> = ArrayList()

    override fun initView() {
        initStatusBar()
        // The layout has to be set before findViewById and the synthetic ll_rv_repairsChecked
        // reference are used.
        setContentView(R.layout.home_activity_repairs_manager)

        initToolBar(findViewById<View>(R.id.repairsManager_top_layout)
                .findViewById<Toolbar>(R.id.tb_toolbar))

        findViewById<View>(R.id.repairsManager_top_layout)
                .findViewById<TextView>(R.id.tv_title).text = "报修类型"
        ll_rv_repairsChecked.layoutManager = GridLayoutManager(this@RepairsManagerActivity, 4)
        // Seeds the list with only the add tile so the grid shows it before the network reply
        // arrives.
        data.add(RepairTypeBean("", "增改类型", "", false, false, R.mipmap.circle_add))
        ll_rv_repairsChecked.adapter = object : CommonAdapter<RepairTypeBean>(this@RepairsManagerActivity, R.layout.home_item_repairs_layout, data) {
            override fun convert(holder: ViewHolder?, t: RepairTypeBean?, position: Int) {
                holder?.let {
                    t?.let {
                        holder.setText(R.id.tv_action_content_item, it.name)
                        // The last position is the add tile, because both initView and initData
                        // append it after all real types.
                        if (position == data.size - 1) {
                            Glide.with(this@RepairsManagerActivity)
                                    .load(it.resId)
                                    .into(holder.getView<ImageView>(R.id.iv_action_picture_item))

                            holder.setTextColor(R.id.tv_action_content_item, resources.getColor(R.color.color3))
                            holder.itemView.setOnClickListener {
                                val intent = Intent(this@RepairsManagerActivity, RepairsTypeActivity::class.java)
                                // Only the real types before the add tile, which stays in data,
                                // are serialized. It runs only when at least one real type exists.
                                if (data.size > 1){
                                    //序列化并设置的数据
                                    val gson = Gson()
                                    intent.putExtra("data",gson.toJson(data.subList(0, position)))
                                }
                                startActivityForResult(intent, REQ_TYPE)
                            }

                            // Unselected state and a distinct text color set the add tile apart
                            // from real types, which are selected with white text below.
                            holder.itemView.isSelected = false
                        } else {
                            Glide.with(this@RepairsManagerActivity)
                                    .load(it.imageUrl)
                                    .into(holder.getView<ImageView>(R.id.iv_action_picture_item))

                            holder.itemView.isSelected = true
                            holder.setTextColor(R.id.tv_action_content_item, resources.getColor(R.color.colorWhite))

                            // Holders are recycled, so a holder that earlier showed the add tile
                            // would otherwise keep its click listener.
                            holder.itemView.setOnClickListener(null)
                        }
                    }
                }
            }
        }
    }

    override fun initData() {
        CloudDao.queryVillageRepair(EasySharedPreferences.load(UserBean::class.java).access_token,
                EasySharedPreferences.load(VillageBean::class.java).villageId.toString(),
                object : BaseCallback<Any>() {
                    override fun onSuccess(call: Call<Any>?, response: Response<Any>?) {
                        response?.let {
                            // Only HTTP 200 is handled; any other code leaves the grid unchanged.
                            when (it.code()) {
                                200 -> {
                                    with(it.body() as BaseResult<*>) {
                                        if (message == "SUCCESS") {
                                            // Inside with, data alone refers to the result's data,
                                            // so the activity's list is named through its label.
                                            this@RepairsManagerActivity.data.clear()
                                            this.data?.let {
                                                this@RepairsManagerActivity.data.addAll(it as List<RepairTypeBean>)
                                            }
                                            // The add tile is put back after the clear so it stays
                                            // last.
                                            this@RepairsManagerActivity.data.add(RepairTypeBean("", "增改类型", "", false, false, R.mipmap.circle_add))
                                            ll_rv_repairsChecked.adapter.notifyDataSetChanged()
                                        } else {
                                            toastMessage(error)
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // A failure is only logged, and the grid keeps what it showed before.
                    override fun onFail(call: Call<Any>?, t: Throwable?) {
                        EasyLog.DEFAULT.e("queryVillageRepair——onFail：" + t?.message)
                    }

                    // Repeats the same query by calling initData again.
                    override fun onReQuest() {
                        initData()
                    }

                    override fun exitLogin() {
                        exit()
                    }
                }
        )

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other request code, or a cancelled result, leaves the current grid as it is.
        if (requestCode == REQ_TYPE && resultCode == Activity.RESULT_OK){
            initData()
        }
    }

}

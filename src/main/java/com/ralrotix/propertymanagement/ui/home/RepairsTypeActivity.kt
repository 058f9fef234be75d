/*
 * A screen that lists a village's repair types in a four-column grid, lets the user toggle any of
 * them, and sends the chosen type codes back to the server. initView attaches an adapter bound to
 * the shared `data` list. initData fills that list from the cloud, pre-selects the types passed in
 * through the intent, and refreshes the grid. The submit button reads the same list's `selected`
 * flags. A successful update closes the screen with RESULT_OK.
 */
package com.ralrotix.propertymanagement.ui.home

import android.app.Activity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.haoge.easyandroid.easy.EasyLog
import com.haoge.easyandroid.easy.EasySharedPreferences
import com.ralrotix.propertymanagement.R
import com.ralrotix.propertymanagement.api.CloudDao
import com.ralrotix.propertymanagement.base.BaseActivity
import com.ralrotix.propertymanagement.base.BaseCallback
import com.ralrotix.propertymanagement.base.BaseResult
import com.ralrotix.propertymanagement.bean.RepairTypeBean
import com.ralrotix.propertymanagement.bean.UpdateRepair
import com.ralrotix.propertymanagement.bean.UserBean
import com.ralrotix.propertymanagement.bean.VillageBean
import com.zhy.adapter.recyclerview.CommonAdapter
import com.zhy.adapter.recyclerview.base.ViewHolder

import retrofit2.Call
import retrofit2.Response

class RepairsTypeActivity : BaseActivity() {

    override fun initView() {
        initStatusBar()
        setContentView(R.layout.activity_repairs_type)
        initToolBar(findViewById<View>(R.id.repairsType_top_layout).findViewById<Toolbar>(R.id.tb_toolbar))
        findViewById<View>(R.id.repairsType_top_layout).findViewById<TextView>(R.id.tv_title).text = "修改报修类型"
        findViewById<RecyclerView>(R.id.rl_rv_repairTypes).layoutManager = GridLayoutManager(this, 4)
        // The adapter keeps a reference to `data` rather than a copy. initData can therefore add
        // items to that list and call notifyDataSetChanged without replacing the adapter.
        findViewById<RecyclerView>(R.id.rl_rv_repairTypes).adapter = object :
            CommonAdapter<RepairTypeBean>(this, R.layout.home_item_repairs_layout, data) {
            override fun convert(holder: ViewHolder?, t: RepairTypeBean?, position: Int) {
                if (holder != null) {
                    if (t != null) {
                        holder.setText(R.id.tv_action_content_item, t.name)
                        Glide.with(baseContext).load(t.imageUrl).into(holder.getView<ImageView>(R.id.iv_action_picture_item))
                        // Both the view's selection state and the label colour follow
                        // `t.selected`: white text when selected, color3 otherwise.
                        holder.itemView.isSelected = t.selected
                        holder.setTextColor(
                            R.id.tv_action_content_item,
                            resources.getColor(if (t.selected) R.color.colorWhite else R.color.color3)
                        )
                        // Tapping flips the bean's own flag, which is what the submit button later
                        // filters on. notifyDataSetChanged rebinds every row so the text colour
                        // updates along with the selection state.
                        holder.itemView.setOnClickListener {
                            t.selected = !t.selected
                            holder.itemView.isSelected = t.selected
                            notifyDataSetChanged()
                        }

                    }

                }
            }
        }
    }

    /**
     * Created empty when the activity is constructed, filled by initData, read by the adapter and
     * by the submit click handler.
     */
    val data = mutableListOf<RepairTypeBean>()

    override fun initData() {
        CloudDao.queryVillageAllRepair(EasySharedPreferences.load(UserBean::class.java).access_token, object :
            BaseCallback<BaseResult<List<RepairTypeBean>>>() {
            override fun onSuccess(call: Call<BaseResult<List<RepairTypeBean>>>?, response: Response<BaseResult<List<RepairTypeBean>>>?) {
                if (response != null) {
                    // The grid is filled only when the response is a 200, its message is "SUCCESS"
                    // and its data is non-null. In every other case the list stays empty and
                    // nothing is shown to the user.
                    if (response.code() == 200) {
                        if (response.body().message == "SUCCESS") {
                            val body = response.body().data
                            if (body != null) {
                                data.addAll(body)
                                // Pre-select the types passed in as a JSON list
                                val stringExtra = intent.getStringExtra("data")
                                if (stringExtra != null && stringExtra.isNotEmpty()) {
                                    val type = object : TypeToken<List<RepairTypeBean>>() {
                                    }.type
                                    val data1 = Gson().fromJson<List<RepairTypeBean>>(stringExtra, type)
                                    // A loaded type becomes selected when any entry in the passed
                                    // JSON list has the same `type` code. Example: if types 1, 2
                                    // and 3 are loaded and the extra holds [2], only type 2 starts
                                    // selected. Passed entries that match nothing are ignored.
                                    data.forEach { d ->
                                        data1.forEach data1@{ d1 ->
                                            if (d1.type == d.type) {
                                                d.selected = true
                                                return@data1
                                            }
                                        }
                                    }
                                }
                                findViewById<RecyclerView>(R.id.rl_rv_repairTypes).adapter.notifyDataSetChanged()

                            }

                        }

                    }

                }

            }

            override fun onFail(call: Call<BaseResult<List<RepairTypeBean>>>?, t: Throwable?) {
                EasyLog.DEFAULT.e("queryVillageAllRepair——onFail：${t?.message}")
            }

            // A retry runs the whole load again through initData.
            override fun onReQuest() {
                initData()
            }

            // A logout request from the callback is handed to exit().
            override fun exitLogin() {
                exit()
            }


        })
    }

    /**
     * Set after the first tap so later taps send nothing while the update is pending; an answer
     * or onFail clears it, so the button works again after a refusal or a network failure.
     */
    private var dblClicked = false
    override fun initEvent() {
        super.initEvent()
        findViewById<Button>(R.id.repairs_rl_btn_umbit).setOnClickListener {
            if (!dblClicked) {
                // Sends the `type` codes of the selected beans in list order. For example, if A
                // and C are selected out of A, B and C, the list sent is [A, C]; if nothing is
                // selected, an empty list is sent.
                val selectedTypes = data.filter { it.selected }.map { it.type }
                val request =
                    UpdateRepair(selectedTypes, EasySharedPreferences.load(VillageBean::class.java).villageId)
                submit(request)
                dblClicked = true
            }
        }
    }

    private fun submit(request: UpdateRepair) {
        CloudDao.updateRepair(EasySharedPreferences.load(UserBean::class.java).access_token, request, object :
            BaseCallback<BaseResult<Any>>() {
            override fun onSuccess(call: Call<BaseResult<Any>>?, response: Response<BaseResult<Any>>?) {
                dblClicked = false
                if (response != null) {
                    if (response.code() == 200) {
                        val body = response.body()
                        if (body.message == "SUCCESS") {
                            toastMessage("修改成功")
                            // Returns RESULT_OK to the activity that started this one for a
                            // result, then closes the screen.
                            setResult(Activity.RESULT_OK)
                            finish()
                        } else {
                            // When the message is not "SUCCESS", the server's error text is shown
                            // and the screen stays open so the user can try again.
                            toastMessage(body.error)
                        }
                    }
                }
            }

            override fun onFail(call: Call<BaseResult<Any>>?, t: Throwable?) {
                EasyLog.DEFAULT.e("updateRepair——onFail：${t?.message}")
                dblClicked = false
            }

            override fun onReQuest() {
                // A retry resends the same request object. Any selection changes made after the
                // first tap are not included.
                submit(request)
            }

            override fun exitLogin() {
                exit()
            }
        })
    }

}

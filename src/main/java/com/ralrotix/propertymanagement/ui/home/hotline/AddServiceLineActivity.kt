/*
 * An Android screen for adding or editing a convenience phone entry, made of a name, a phone
 * number and a category chosen from a three-column grid. initView picks the mode from the intent
 * and must run before initData, because initData reads isAdd to decide whether to prefill the
 * fields. The categories come from JSON in the intent. selectPosition is shared: the grid's click
 * handlers write it, and the submit handler reads it. After validation, submit sends an add or an
 * update through CloudDao, and a successful reply returns RESULT_OK and closes the screen.
 */
package com.ralrotix.propertymanagement.ui.home.hotline

import android.app.Activity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.haoge.easyandroid.easy.EasyLog
import com.haoge.easyandroid.easy.EasySharedPreferences
import com.ralrotix.propertymanagement.R
import com.ralrotix.propertymanagement.api.CloudDao
import com.ralrotix.propertymanagement.base.BaseActivity
import com.ralrotix.propertymanagement.base.BaseCallback
import com.ralrotix.propertymanagement.base.BaseResult
import com.ralrotix.propertymanagement.bean.HotLineBean
import com.ralrotix.propertymanagement.bean.ServicesTypeBean
import com.ralrotix.propertymanagement.bean.UserBean
import com.ralrotix.propertymanagement.bean.VillageBean
import com.ralrotix.propertymanagement.util.RegexUtil
import com.zhy.adapter.recyclerview.CommonAdapter
import com.zhy.adapter.recyclerview.base.ViewHolder
import retrofit2.Call
import retrofit2.Response

class AddServiceLineActivity : BaseActivity() {

    /**
     * Categories parsed from the intent, minus their first entry; grid positions and
     * selectPosition both index into this list.
     */
    val data:MutableList<ServicesTypeBean> = mutableListOf()
    /**
     * Index of the chosen category in data, where -1 means none is chosen yet.
     */
    var selectPosition = -1
    private var isAdd = true // 默认是添加
    override fun initView() {
        initStatusBar()
        setContentView(R.layout.home_activity_add_service_line)
        initToolBar(findViewById<View>(R.id.addServiceLine_top_layout).findViewById(R.id.tb_toolbar))
        // A missing "states" extra defaults to true, so the screen opens in add mode unless told
        // otherwise.
        isAdd = intent.getBooleanExtra("states",true)
        if (isAdd){
            findViewById<View>(R.id.addServiceLine_top_layout).findViewById<TextView>(R.id.tv_title).text = "添加便民号码"
        }else{
            findViewById<View>(R.id.addServiceLine_top_layout).findViewById<TextView>(R.id.tv_title).text = "修改便民号码"
        }
        findViewById<RecyclerView>(R.id.addServiceLine_ll_rv).layoutManager = GridLayoutManager(this,3)
    }

    override fun initData() {
        // Any failure here is caught and only logged, such as bad JSON or removeAt on an empty
        // list, so the grid may show fewer categories or none.
        try {
            val json = intent.getStringExtra("data")
            val type = object : TypeToken<List<ServicesTypeBean>>() {

            }.type
            data.addAll(Gson().fromJson(json,type))
            // the first entry is dropped from the selectable categories
            data.removeAt(0)
        }catch (e:Exception){
            EasyLog.DEFAULT.e("便民热线类型异常:${e.message}")
        }
        if (!isAdd){
            // In edit mode the existing entry arrives as JSON in "info" and is used only to
            // prefill; submit parses it again.
            val hotLineBean = Gson().fromJson(intent.getStringExtra("info"),HotLineBean::class.java)
            hotLineBean.run {
                val id = hotLineBean.convenienceServiceTypeUuid
                if (id != null ){
                    // The loop does not stop at a match, so if several categories share the uuid,
                    // the last index is kept; with no match the selection stays at -1.
                    for ((index,item) in data.withIndex()){
                        if (item.uuid == id){
                            selectPosition = index
                        }
                    }
                }

                findViewById<EditText>(R.id.addServiceLine_rl_et_name).setText(hotLineBean.name)
                findViewById<EditText>(R.id.addServiceLine_rl_et_photo).setText(hotLineBean.telephone)
            }
        }
        // Binds each category to a cell and marks it selected only when its position equals
        // selectPosition.
        findViewById<RecyclerView>(R.id.addServiceLine_ll_rv).adapter = object :CommonAdapter<ServicesTypeBean>(this,R.layout.home_item_add_service_tv,data){
            override fun convert(holder: ViewHolder?, t: ServicesTypeBean?, position: Int) {
                t?.apply {
                    holder?.apply {
                        getView<TextView>(R.id.item_tv_name).apply {
                            text = t.name
                            isSelected = selectPosition == position
                            setOnClickListener(object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    // The clicked cell is marked at once. The old cell is only
                                    // scheduled to rebind, and that rebind runs on a later layout
                                    // pass, after selectPosition has become the new index, so the
                                    // old cell redraws as unselected. For example, going from 2 to
                                    // 5 highlights 5 and clears 2.
                                    isSelected = true
                                    if (selectPosition != -1){
                                        this@AddServiceLineActivity.findViewById<RecyclerView>(R.id.addServiceLine_ll_rv).adapter.notifyItemChanged(selectPosition)
                                    }
                                    selectPosition = position
                                }
                            })
                        }
                    }
                }
            }
        }
    }

    override fun initEvent() {
        super.initEvent()
        // Checks run in order: name, then phone, then category. The first failure shows a toast
        // and stops the submit.
        findViewById<Button>(R.id.addServiceLine_rl_btn_sumbit).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val name = findViewById<EditText>(R.id.addServiceLine_rl_et_name).text.toString()
                val mobile = findViewById<EditText>(R.id.addServiceLine_rl_et_photo).text.toString()
                if (name.isEmpty()){
                    toastMessage("名称不能为空")
                    return
                }
                // When RegexUtil rejects the number, an empty field gets the "cannot be empty"
                // message and any other text gets the format message.
                if (!RegexUtil.checkPhoneNumber(mobile)) {
                    if (TextUtils.isEmpty(mobile))
                        toastMessage("手机号码不能为空")
                    else
                        toastMessage("手机号码格式不正确")
                    return
                }
                if (selectPosition == -1){
                    toastMessage("请选择号码分类")
                    return
                }
                if (isAdd){
                    // Builds the new entry from the chosen category's uuid (passed twice), the
                    // phone, the name, a fixed description text, and the nickname and village id
                    // stored in shared preferences.
                    val info = HotLineBean(data[selectPosition].uuid,mobile,name,"新增加服务热线",
                            EasySharedPreferences.load(UserBean::class.java).nickName,
                            EasySharedPreferences.load(VillageBean::class.java).villageId,
                            data[selectPosition].uuid)
                    addServiceLine(info)
                } else{
                    // A fresh parse gives the unedited values to compare against. If name, phone
                    // and category all match, the submit is refused as unchanged.
                    val hotLineBean = Gson().fromJson(intent.getStringExtra("info"),HotLineBean::class.java)
                    if (hotLineBean.name == name && hotLineBean.telephone == mobile && (hotLineBean.convenienceServiceTypeUuid?:"") == data[selectPosition].uuid){
                        toastMessage("请编辑信息后再提交")
                        return
                    }
                    // Only the name, phone and category are overwritten; every other field from
                    // the original entry is sent back as it was.
                    hotLineBean.apply {
                        this.name = name
                        telephone = mobile
                        convenienceServiceTypeUuid = data[selectPosition].uuid
                    }
                    updateServiceLine(hotLineBean)
                }
            }
        })
    }

    private fun  updateServiceLine(info:HotLineBean){
        // The access token is loaded from shared preferences on every call, so a retry through
        // onReQuest picks up a token stored since the last attempt.
        CloudDao.updateServicesHotLine(EasySharedPreferences.load(UserBean::class.java).access_token,info,object : BaseCallback<BaseResult<Any>>(){
            override fun onSuccess(call: Call<BaseResult<Any>>?, response: Response<BaseResult<Any>>?) {
                response?.apply {
                    // The screen closes only on HTTP 200 with message "SUCCESS"; any other message
                    // shows the server's error text, and other status codes show nothing.
                    if (code() == 200){
                        val result = body()
                        if (result.message == "SUCCESS"){
                            toastMessage("修改成功")
                            setResult(Activity.RESULT_OK)
                            finish()
                        }else{
                            toastMessage(result.error)
                        }
                    }
                }
            }

            override fun onFail(call: Call<BaseResult<Any>>?, t: Throwable?) {
                EasyLog.DEFAULT.e("updateServicesHotLine-onFail：${t?.message}")
                call?.cancel()
            }

            // Sends the same request again with the same modified bean.
            override fun onReQuest() {
                updateServiceLine(info)
            }

            // Hands session expiry to the base activity's exit().
            override fun exitLogin() {
                exit()
            }

        })
    }

    private fun addServiceLine(bean: HotLineBean) {
        // Mirrors updateServiceLine with the add endpoint, with the same success rule, retry and
        // logout handling.
        CloudDao.addServicesHotLine(EasySharedPreferences.load(UserBean::class.java).access_token,bean,object : BaseCallback<BaseResult<Any>>(){
            override fun onSuccess(call: Call<BaseResult<Any>>?, response: Response<BaseResult<Any>>?) {
                response?.apply {
                    if (code()==200){
                        val result = body()
                        if (result.message == "SUCCESS"){
                            toastMessage("添加成功")
                            setResult(Activity.RESULT_OK)
                            finish()
                        }else{
                            toastMessage(result.error)
                        }
                    }
                }
            }

            // A failed call is only logged here; the user stays on the screen with the inputs
            // intact.
            override fun onFail(call: Call<BaseResult<Any>>?, t: Throwable?) {
                EasyLog.DEFAULT.e("addServicesHotLine——onFail:${t?.message}")
            }

            override fun onReQuest() {
                addServiceLine(bean)
            }

            override fun exitLogin() {
                exit()
            }
        })
    }


}

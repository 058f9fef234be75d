/*
 * Adds a worker to the current village or edits an existing worker's mobile number and roles.
 * initData picks the mode from the "data" intent extra: JSON of a WorkRoleBean means edit, with
 * the form prefilled, and no extra means create. In both modes loadData fetches the village's
 * roles, loadFlowView shows them as tags with the worker's current roles preselected, and
 * loadTypeView lists the repair names of the chosen roles. selectData is shared state: tag
 * callbacks change it, and the submit click reads it to send role type codes through addRole or
 * updateRole, which set RESULT_OK and finish on success.
 */
package com.ralrotix.propertymanagement.ui.home.Personnel

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson
import com.haoge.easyandroid.easy.EasyLog
import com.haoge.easyandroid.easy.EasySharedPreferences.Companion.load
import com.ralrotix.propertymanagement.R
import com.ralrotix.propertymanagement.api.CloudDao
import com.ralrotix.propertymanagement.base.BaseActivity
import com.ralrotix.propertymanagement.base.BaseCallback
import com.ralrotix.propertymanagement.base.BaseResult
import com.ralrotix.propertymanagement.bean.AddWorkerBean
import com.ralrotix.propertymanagement.bean.RoleAndRepairVo
import com.ralrotix.propertymanagement.bean.UpdateWorkerBean
import com.ralrotix.propertymanagement.bean.UserBean
import com.ralrotix.propertymanagement.bean.VillageBean
import com.ralrotix.propertymanagement.bean.WorkRoleBean
import com.ralrotix.propertymanagement.util.RegexUtil
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter
import com.zhy.view.flowlayout.TagFlowLayout
import com.zhy.view.flowlayout.TagView
import retrofit2.Call
import retrofit2.Response

class EditRoleActivity :BaseActivity(){

    /**
     * Roles chosen right now: in edit mode it starts from the worker's own list, tag selection
     * changes it, and submit reads it.
     */
    val selectData:MutableList<RoleAndRepairVo> = ArrayList()
    /**
     * All roles for the village, filled by loadData and backing the first tag layout by position.
     */
    val roles:MutableList<RoleAndRepairVo> = ArrayList()
    /**
     * Repair names taken from selectData for the second tag layout; it is cleared and refilled in
     * place, so an adapter built over it sees each change.
     */
    val types:MutableList<String> = ArrayList()
    internal val mInflater by lazy { LayoutInflater.from(this) }

    /**
     * Set only when no "data" extra arrives; submit then calls addRole rather than updateRole.
     */
    private var isCreate = false
    /**
     * The worker's phone number as it was when editing began, sent as oldPhone so the server can
     * find the worker even if the number changed.
     */
    private var phone =""

    override fun initView() {
        initStatusBar()
        setContentView(R.layout.home_activity_edit_role)
        val viewLayout = findViewById<View>(R.id.editRole_top_layout)
        val toolbar = viewLayout.findViewById<Toolbar>(R.id.tb_toolbar)
        initToolBar(toolbar)
    }

    override fun initData() {
        // A missing or empty extra means create mode.
        val data =intent.getStringExtra("data")
        if (data != null && data.isNotEmpty()){
            val viewLayout = findViewById<View>(R.id.editRole_top_layout)
            val viewTV = viewLayout.findViewById<TextView>(R.id.tv_title)
            viewTV.text = "修改人员信息"

            val workRoleBean:WorkRoleBean = Gson().fromJson(data,WorkRoleBean::class.java)
            findViewById<TextView>(R.id.editRole_ll_tv_name).text =workRoleBean.userName
            findViewById<EditText>(R.id.editRole_rl_et_mobile).setText(workRoleBean.telephone)
            phone =workRoleBean.telephone
            if (workRoleBean.url == null || workRoleBean.url.isNotEmpty()){
                Glide.with(this).load(workRoleBean.url).apply(RequestOptions().circleCrop()).into(findViewById<ImageView>(R.id.editRole_ll_iv_headImg))
            }
            // Must be filled before loadData, because getItemSate reads it to preselect tags once
            // the role list arrives.
            selectData.addAll(workRoleBean.roleAndRepairVoList)
            loadData()
        }else{
            isCreate = true
            val viewLayout = findViewById<View>(R.id.editRole_top_layout)
            val viewTV = viewLayout.findViewById<TextView>(R.id.tv_title)
            viewTV.text = "添加人员信息"

            val btn = findViewById<Button>(R.id.editRole_rl_btn_sumbit)
            btn.text ="创建"

            loadData()
        }

    }

    override fun initEvent() {
        super.initEvent()
        findViewById<Button>(R.id.editRole_rl_btn_sumbit).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                val etMobile = findViewById<EditText>(R.id.editRole_rl_et_mobile)
                val mobile =etMobile.text.toString()
                // On failed validation an empty field gets its own message, separate from a
                // wrongly formatted number.
                if (!RegexUtil.checkPhoneNumber(mobile)){
                    if (TextUtils.isEmpty(mobile)) toastMessage("手机号码不能为空") else toastMessage("手机号码格式不正确")
                    return
                }
                // Role type codes, not the repair names kept in the field types.
                val roleTypes:MutableList<String> = ArrayList()
                for (es in selectData){
                    roleTypes.add(es.type)
                }
                if (isCreate){
                    // The village id comes from the VillageBean saved in preferences, the same one
                    // loadData uses.
                    val addWorkerBean =AddWorkerBean(mobile,roleTypes,load(VillageBean::class.java).villageId)
                    addRole(addWorkerBean)
                }else{
                    val updateWorkerBean =UpdateWorkerBean(
                            if (phone == mobile) "" else mobile,
                            phone,
                            roleTypes,
                            load(VillageBean::class.java).villageId)
                    updateRole(updateWorkerBean)
                }
            }

        })
    }

    private fun updateRole(bean: UpdateWorkerBean) {
        CloudDao.updateWorkerBean(load(UserBean::class.java).access_token, bean, object : BaseCallback<BaseResult<Any>>(){
            override fun onSuccess(call: Call<BaseResult<Any>>?, response: Response<BaseResult<Any>>?) {
                // Only a 200 response whose message is "SUCCESS" counts as success; another
                // message shows result.error, and a non-200 response shows nothing here.
                if (response != null && response.code() == 200){
                    val result =response.body()
                    if (result.message == "SUCCESS"){
                        toastMessage("修改成功")
                        // Returns the number now in effect. Example: oldPhone 13800000000 with
                        // newPhone "" gives back 13800000000.
                        val mobile =if (bean.newPhone.isEmpty()) bean.oldPhone else bean.newPhone
                        setResult(Activity.RESULT_OK,Intent().putExtra("mobile",mobile))
                        finish()
                    }else{
                        toastMessage(result.error)
                    }
                }
            }

            override fun onFail(call: Call<BaseResult<Any>>?, t: Throwable?) {
                EasyLog.DEFAULT.e("updateWorkerBean——onFail："+t?.message)
            }

            // Sends the same bean again, so a retry posts the same phone and roles.
            override fun onReQuest() {
                updateRole(bean)
            }

            override fun exitLogin() {
                exit()
            }
        })
    }

    private fun addRole(bean:AddWorkerBean){
        CloudDao.addWorkerBean(load(UserBean::class.java).access_token,
                bean,
                object : BaseCallback<BaseResult<Any>>(){
            override fun onSuccess(call: Call<BaseResult<Any>>?, response: Response<BaseResult<Any>>?) {
                if (response != null && response.code() == 200){
                    val result = response.body()
                    if (result.message == "SUCCESS"){
                        toastMessage("添加成功")
                        // No extra goes with the create result, unlike the "mobile" extra sent
                        // back after an update.
                        setResult(Activity.RESULT_OK)
                        finish()
                    }else{
                        toastMessage(result.error)
                    }
                }
            }

            override fun onFail(call: Call<BaseResult<Any>>?, t: Throwable?) {
                EasyLog.DEFAULT.e("addRole——onFail："+t?.message)
            }

            // Sends the same AddWorkerBean again on retry.
            override fun onReQuest() {
                addRole(bean)
            }

            override fun exitLogin() {
                exit()
            }
        })
    }

    private fun loadData() {
        CloudDao.queryRoleAndRepairWithVillage(load(UserBean::class.java).access_token,
                load(VillageBean::class.java).villageId.toString(),
                object : BaseCallback<BaseResult<Any?>>(){
            override fun onSuccess(call: Call<BaseResult<Any?>>?, response: Response<BaseResult<Any?>>?) {
                if (response != null && response.code() == 200){
                    val result =response.body()
                    if (result.message == "SUCCESS"){
                        val list = result.data as List<RoleAndRepairVo>?
                        if (list != null) {
                            // Appended, not replaced, so each successful call adds its items to
                            // roles.
                            roles.addAll(list)
                            // Tags are built only after the list arrives, so preselection sees
                            // both roles and selectData.
                            loadFlowView()
                        }
                    }else{
                        toastMessage(result.error)
                    }
                }
            }

            override fun onFail(call: Call<BaseResult<Any?>>?, t: Throwable?) {
                EasyLog.DEFAULT.e("queryRoleAndRepairWithVillage——onFail："+t?.message)
            }

            override fun onReQuest() {
                loadData()
            }

            override fun exitLogin() {
                exit()
            }
        })
    }

    private fun loadFlowView(){
        // Positions of tags to start selected; getView fills it as the adapter builds each tag
        // view.
        val set:MutableSet<Int> =HashSet()

        findViewById<TagFlowLayout>(R.id.editRole_ll_fl1).adapter = object : TagAdapter<RoleAndRepairVo>(roles) {
            override fun getView(parent: FlowLayout?, position: Int, t: RoleAndRepairVo?): View {
                val tv =mInflater.inflate(R.layout.home_role_check_tv, parent, false) as TextView
                // Remember roles the worker already has so they start out selected
                if (getItemSate(t)){
                    set.add(position)
                }
                tv.text =t?.name
                return tv
            }

            override fun onSelected(position: Int, view: View?) {
                super.onSelected(position, view)
                // Removing before adding keeps at most one entry equal to this role, so a repeated
                // select does not add a duplicate.
                selectData.remove(roles.get(position))
                selectData.add(roles.get(position))
                // Passing false refreshes the existing repair adapter rather than building a new
                // one.
                loadTypeView(false)
                if (view != null){
                    val parentTG = view.parent as TagView
                    // The tag's checked state is set on the wrapping TagView, the parent of the
                    // inflated TextView.
                    parentTG.isChecked = true
                }
            }

            override fun unSelected(position: Int, view: View?) {
                super.unSelected(position, view)
                selectData.remove(roles.get(position))
                loadTypeView(false)
                if (view != null){
                    val parentTG = view.parent as TagView
                    parentTG.isChecked = false
                }
            }
        }
        // Applies the preselected positions collected while the tags were built.
        findViewById<TagFlowLayout>(R.id.editRole_ll_fl1).adapter.setSelectedList(set)
        // Builds the repair adapter once here; later changes call loadTypeView(false).
        loadTypeView(true)
    }

    /**
     * Rebuilds types from selectData; isInit chooses between creating the second layout's adapter
     * and telling it that types changed.
     */
    internal fun loadTypeView(isInit:Boolean){
        types.clear()
        for (es in selectData){
            // A role with no repair list adds nothing.
            if (es.propertyRepairVoList != null){
                for (vo in es.propertyRepairVoList){
                    // Removing before adding drops duplicate names and moves the name to the end.
                    // Example: roles with [电, 水] then [电] give [水, 电].
                    types.remove(vo.name)
                    types.add(vo.name)
                }
            }
        }
        if (isInit){
            findViewById<TagFlowLayout>(R.id.editRole_ll_fl2).adapter = object : TagAdapter<String>(types) {
                override fun getView(parent: FlowLayout?, position: Int, t: String?): View {
                    val tv =mInflater.inflate(R.layout.home_role_tv, parent, false) as TextView
                    tv.text =t
                    return tv
                }

            }
        }else{
            // The safe call skips the refresh if no adapter has been set yet.
            findViewById<TagFlowLayout>(R.id.editRole_ll_fl2).adapter?.notifyDataChanged()
        }
    }

    /**
     * True when some selected role has the same type as t; null gives false.
     */
    internal fun getItemSate(t: RoleAndRepairVo?): Boolean {
        if (t != null){
            for (es in selectData){
                if (es.type == t.type){
                    return true
                }
            }

        }
        return false
    }
}

/*
 * Shows one person's details in the current village, looked up by the "mobile" intent extra, and
 * lets the user call, delete or edit them. initView builds the screen with the edit button
 * disabled, initData starts queryPersonAllRole, and a successful reply stores mBean, enables
 * editing and fills two tag layouts through loadData. Deleting or coming back from a successful
 * edit sets isChanged, which onBackPressed turns into RESULT_OK for the caller. Both requests read
 * the access token and village id from EasySharedPreferences.
 */
package com.ralrotix.propertymanagement.ui.home.Personnel

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.google.gson.Gson
import com.haoge.easyandroid.easy.EasyLog
import com.haoge.easyandroid.easy.EasySharedPreferences
import com.ralrotix.propertymanagement.R
import com.ralrotix.propertymanagement.api.CloudDao
import com.ralrotix.propertymanagement.base.BaseActivity
import com.ralrotix.propertymanagement.base.BaseCallback
import com.ralrotix.propertymanagement.base.BaseResult
import com.ralrotix.propertymanagement.bean.RoleAndRepairVo
import com.ralrotix.propertymanagement.bean.UserBean
import com.ralrotix.propertymanagement.bean.VillageBean
import com.ralrotix.propertymanagement.bean.WorkRoleBean
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter
import com.zhy.view.flowlayout.TagView
import kotlinx.android.synthetic.main.home_activity_role_details.*
import retrofit2.Call
import retrofit2.Response

/**
 * Request code for EditRoleActivity, matched again in onActivityResult.
 */
private const val REQ_EDIT = 100

class RoleDetailsActivity : BaseActivity() {
    private val mInflater by lazy { LayoutInflater.from(this) }

    /**
     * Becomes true after a delete or an edit and is never reset, so leaving the screen afterwards
     * always reports RESULT_OK.
     */
    private var isChanged: Boolean = false
    /**
     * Last person loaded; stays null until the first successful query.
     */
    private var mBean: WorkRoleBean? = null
    /**
     * Backing list for the role tag layout, replaced on each successful query.
     */
    private val roles = mutableListOf<RoleAndRepairVo>()
    private val types = mutableListOf<String>()

    override fun initView() {
        initStatusBar()
        setContentView(R.layout.home_activity_role_details)
        val titleBar = roleDetails_top_layout.findViewById<Toolbar>(R.id.tb_toolbar)
        initToolBar(titleBar)
        roleDetails_top_layout.findViewById<TextView>(R.id.tv_title).text = "人员详情"

        // Stays disabled until a query succeeds, so the editor never gets a null mBean.
        detail_ll_tv_update.isEnabled = false
    }

    override fun initEvent() {

        //返回
        roleDetails_top_layout.findViewById<Toolbar>(R.id.tb_toolbar).setNavigationOnClickListener { onBackPressed() }

        //呼叫
        roleDetails_rl_tv_call.setOnClickListener {
            // ACTION_DIAL only opens the dialer with the number filled in; nothing happens while
            // the number field is empty.
            if (roleDetails_rl_tv_mobile.text.isNotEmpty()) {
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse("tel:${roleDetails_rl_tv_mobile.text}")
                startActivity(intent)
            }
        }
        detail_ll_tv_delete.setOnClickListener {
            showCancelDialog("温馨提示", "是否确定删除此条内容？", MaterialDialog.SingleButtonCallback { dialog, which ->
                if (DialogAction.POSITIVE == which)
                    deletePerson()
            })
        }

        detail_ll_tv_update.setOnClickListener {
            // The editor receives the whole loaded person serialised as JSON under "data".
            startActivityForResult(Intent(this, EditRoleActivity::class.java).putExtra("data",Gson().toJson(mBean)),REQ_EDIT)
        }
    }

    override fun initData() {
        val mobile = intent.getStringExtra("mobile")
        queryPersonAllRole(mobile)
    }

    override fun onBackPressed() {
        // Lets the caller know to refresh when this person was deleted or edited.
        if (isChanged)
            setResult(Activity.RESULT_OK)
        super.onBackPressed()
    }

    private fun queryPersonAllRole(mobile: String) {
        CloudDao.queryPersonAllRole(EasySharedPreferences.load(UserBean::class.java).access_token, EasySharedPreferences.load(VillageBean::class.java).villageId.toString(), mobile, object : BaseCallback<BaseResult<WorkRoleBean>>() {
            override fun onSuccess(call: Call<BaseResult<WorkRoleBean>>?, response: Response<BaseResult<WorkRoleBean>>?) {
                response?.let {
                    // Replies with any code other than 200 are ignored without a message.
                    if (response.code() == 200) {
                        val ret = response.body()
                        // Only the body message "SUCCESS" counts as success; otherwise the body's
                        // error text is toasted.
                        if (ret.message == "SUCCESS") {
                            ret.data?.let {
                                mBean = it
                                detail_ll_tv_update.isEnabled = true
                                details_ll_tv_name.text = it.userName
                                roleDetails_rl_tv_mobile.text = it.telephone
                                // The test is false only for an empty url, so a null url and any
                                // non-empty url both reach Glide.
                                if (it.url?.isNotEmpty() != false)
                                    Glide.with(this@RoleDetailsActivity).load(it.url).apply(RequestOptions().circleCrop()).into(details_ll_iv_headImg)
                                // Clearing first keeps a reload from appending the same roles
                                // twice.
                                roles.clear()
                                roles.addAll(it.roleAndRepairVoList)
                                loadData()
                            }
                        } else {
                            toastMessage(ret.error)
                        }
                    }
                }
            }

            override fun onFail(call: Call<BaseResult<WorkRoleBean>>?, t: Throwable?) {
                EasyLog.DEFAULT.e("queryPersonAllRole——onFail：${t?.message}")
            }

            // Retries with the same mobile when the callback asks for it.
            override fun onReQuest() {
                queryPersonAllRole(mobile)
            }

            override fun exitLogin() {
                exit()
            }
        })
    }

    fun deletePerson() {
        // Reads the mobile from the intent, which onActivityResult updates after an edit.
        CloudDao.deletePersonWithVillage(EasySharedPreferences.load(UserBean::class.java).access_token, intent.getStringExtra("mobile"), EasySharedPreferences.load(VillageBean::class.java).villageId, object : BaseCallback<BaseResult<Any>>() {
            override fun onSuccess(call: Call<BaseResult<Any>>?, response: Response<BaseResult<Any>>?) {
                response?.let {
                    if (response.code() == 200) {
                        val ret = response.body()
                        if (ret.message == "SUCCESS") {
                            toastMessage("删除成功")
                            // Set before onBackPressed so that call returns RESULT_OK and closes
                            // the screen.
                            isChanged = true
                            onBackPressed()
                        } else {
                            toastMessage(response.body().error)
                        }
                    }
                }
            }

            override fun onFail(call: Call<BaseResult<Any>>?, t: Throwable?) {
                EasyLog.DEFAULT.e("deletePersonWithVillage——onFail：${t?.message}")
            }

            override fun onReQuest() {
                deletePerson()
            }

            override fun exitLogin() {
                exit()
            }
        })
    }

    private fun loadData() {
        // Each position is added as getView inflates its tag, and this same set is passed to
        // setSelectedList so the role tags show as selected.
        val set = hashSetOf<Int>()
        details_ll_fl1.adapter = object : TagAdapter<RoleAndRepairVo>(roles) {
            override fun getView(parent: FlowLayout?, position: Int, t: RoleAndRepairVo?): View {
                val checkbox = mInflater.inflate(R.layout.home_role_check_tv, parent, false) as TextView
                checkbox.text = t?.name
                set.add(position)
                return checkbox
            }

            // Both selection callbacks set the tag checked, so tapping a role tag never clears it.
            override fun onSelected(position: Int, view: View?) {
                view?.let {
                    (it.parent as TagView).isChecked = true
                }
            }

            override fun unSelected(position: Int, view: View?) {
                view?.let {
                    (it.parent as TagView).isChecked = true
                }
            }
        }
        details_ll_fl1.adapter.setSelectedList(set)

        types.clear()
        roles.forEach { its ->
            its.propertyRepairVoList?.forEach {
                types.remove(it.name)
                types.add(it.name)
            }
        }
        // The repair tags have no selection callbacks and only display the names.
        details_ll_fl2.adapter = object : TagAdapter<String>(types) {
            override fun getView(parent: FlowLayout?, position: Int, t: String?): View {
                val textView = mInflater.inflate(R.layout.home_role_tv, parent, false) as TextView
                textView.text = t
                return textView
            }
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode== REQ_EDIT&&resultCode== Activity.RESULT_OK&&data!=null){
            // Reload with the mobile the editor returns, because the person may now have a
            // different number; a later delete sends it too.
            val mobile = data.getStringExtra("mobile")
            intent.putExtra("mobile", mobile)
            queryPersonAllRole(mobile)
            // Marks the screen changed even if the reload fails.
            isChanged =true
        }
    }
}

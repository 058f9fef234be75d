/*
 * Runs the second step of publishing a notice. The integer type from the arguments picks one of
 * three target pickers, and Next hands the choice to callback.thirdStep as six strings. Type 0
 * picks a building and a unit. Type 1 walks building, unit, floor and house, then lets the user
 * tick persons of that house. Any other type chooses between two delivery options. getData loads
 * each structure level and stores it in that level's list, and setDialog then offers it in a
 * single-choice dialog. A pick that differs from the earlier one makes cleanItemContent drop every
 * lower level, and choosing a house loads the person tags through getPersonData.
 */
package com.ralrotix.propertymanagement.ui.notice

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.afollestad.materialdialogs.GravityEnum
import com.afollestad.materialdialogs.MaterialDialog
import com.google.gson.Gson
import com.haoge.easyandroid.easy.EasyLog
import com.haoge.easyandroid.easy.EasySharedPreferences
import com.ralrotix.propertymanagement.R
import com.ralrotix.propertymanagement.api.CloudDao
import com.ralrotix.propertymanagement.api.LotDao
import com.ralrotix.propertymanagement.base.BaseCallback
import com.ralrotix.propertymanagement.base.BaseFragment
import com.ralrotix.propertymanagement.base.BaseResult
import com.ralrotix.propertymanagement.base.LotResult
import com.ralrotix.propertymanagement.bean.BuildBean
import com.ralrotix.propertymanagement.bean.PersonBean
import com.ralrotix.propertymanagement.bean.StructResult
import com.ralrotix.propertymanagement.bean.UserBean
import com.ralrotix.propertymanagement.bean.VillageBean
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter
import com.zhy.view.flowlayout.TagView

import kotlinx.android.synthetic.main.fragment_notice_publish2.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The suppression covers the constructor with a parameter, which lets a caller pass its own
 * listener instead of relying on the host activity.
 */
@SuppressLint("ValidFragment")
class NoticePublish2Fragment(private val step2Callback: Step2OnNextCallback? = null) : BaseFragment() {
    // The system re-creates the fragment without arguments; the host activity is then the callback.
    val callback get() = step2Callback ?: activity as Step2OnNextCallback
    /**
     * Selects the target kind. It stays 0, which means the unit picker, when there are no
     * arguments or no "type" key.
     */
    private var type: Int = 0
    /**
     * Persons of the chosen house that back the tag adapter. The list is only changed in place, by
     * clear and addAll, and each change is followed by notifyDataChanged.
     */
    private var personBeanes = mutableListOf<PersonBean>()
    /**
     * Persons ticked in the tag layout, kept in step with the tags by onSelected and unSelected.
     * It is always cleared together with personBeanes, so it never keeps persons that are no
     * longer shown.
     */
    private val personBeanSelected = mutableListOf<PersonBean>()
    /**
     * Latest item list per structure level. getData assigns a level's list just before setDialog
     * reads the same level, so setDialog never reads a list that is still unset.
     */
    private lateinit var buildes: List<BuildBean>
    private lateinit var units: List<BuildBean>
    private lateinit var floors: List<BuildBean>
    private lateinit var houses: List<BuildBean>
    /**
     * Current pick at each level. Each is null until picked, and cleanItemContent sets it back to
     * null when a higher level changes to a different item.
     */
    private var buildBean: BuildBean? = null
    private var unitBean: BuildBean? = null
    private var floorBean: BuildBean? = null
    private var houseBean: BuildBean? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            type = it.getInt("type", 0)
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_notice_publish2

    override fun initPage(savedInstanceState: Bundle?) {
        // Only one of the three layouts is made visible, and each branch sets its own Next
        // listener on the shared button.
        when (type) {
            0 -> initUnitConfig()
            1 -> initPersonalConfig()
            else -> {
                noticePublishStep2_tv_type.text = "公告"
                notice_layout_affiche.visibility = View.VISIBLE
                notice_affiche_tv_mobile.isEnabled = false
                // Clicking an option marks it as chosen by disabling it and enables the other one.
                // A disabled view does not call its click listener, so clicking the chosen option
                // again changes nothing.
                notice_affiche_tv_mobile.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        notice_affiche_tv_mobile.isEnabled = false
                        notice_affiche_tv_device.isEnabled = true
                    }
                })
                notice_affiche_tv_device.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        notice_affiche_tv_device.isEnabled = false
                        notice_affiche_tv_mobile.isEnabled = true
                    }
                })
                noticePublish_step2_btn_next.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // The option currently chosen is the disabled one, so an enabled mobile
                        // option means the device option is chosen and 2 is sent. Otherwise 1 is
                        // sent. The mobile option starts disabled, so the default is 1.
                        val target = if (notice_affiche_tv_mobile.isEnabled) 2 else 1
                        callback.thirdStep(type, target.toString(), "", "", "", "")
                    }
                })
            }
        }
    }

    override fun initEvent() {
    }

    private fun initPersonalConfig() {
        noticePublishStep2_tv_type.text = "个人接收"
        notice_layout_personal.visibility = View.VISIBLE
        // The village name is only used for the label here. The building click loads the stored
        // VillageBean again, so the query uses the id stored at the time of the click.
        val villageBean = EasySharedPreferences.load(VillageBean::class.java)

        notice_personal_tv_villageName.text = villageBean.villageName

        notice_personal_layout_building.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                getData(EasySharedPreferences.load(VillageBean::class.java).villageId, 1)
            }
        })
        notice_personal_layout_unit.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Each lower level needs the level above it: units need a building, floors need a
                // unit and houses need a floor. Without it only a toast is shown and no request is
                // made.
                buildBean?.let {
                    getData(it.id.toInt(), 3)
                } ?: toastMessage("请先选择小区楼栋")
            }
        })
        notice_personal_layout_floor.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                unitBean?.let {
                    getData(it.id.toInt(), 4)
                } ?: toastMessage("请先选择小区单元")
            }
        })
        notice_personal_layout_house.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                floorBean?.let {
                    getData(it.id.toInt(), 5)
                } ?: toastMessage("请先选择单元楼层")
            }
        })

        // Tags are built from personBeanes, and they are rebuilt on each notifyDataChanged. The
        // selection callbacks copy the ticked state into personBeanSelected and set the check
        // state on the parent TagView.
        layout_personal_tl_persons.adapter = object : TagAdapter<PersonBean>(personBeanes) {
            override fun getView(parent: FlowLayout?, position: Int, t: PersonBean?): View {
                val tv = LayoutInflater.from(hostActivity).inflate(R.layout.home_role_check_tv, parent, false) as TextView
                tv.text = t?.username
                return tv
            }

            override fun onSelected(position: Int, view: View?) {
                super.onSelected(position, view)
                personBeanSelected.add(personBeanes[position])
                view?.let { (it.parent as TagView).isChecked = true }
            }

            override fun unSelected(position: Int, view: View?) {
                super.unSelected(position, view)
                personBeanSelected.remove(personBeanes[position])
                view?.let { (it.parent as TagView).isChecked = false }
            }
        }
        noticePublish_step2_btn_next.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // thirdStep receives the type, the four structure beans as JSON and the ticked
                // persons as a JSON array.
                if (personBeanSelected.size > 0) {
                    callback.thirdStep(this@NoticePublish2Fragment.type, Gson().toJson(buildBean),
                            Gson().toJson(unitBean), Gson().toJson(floorBean), Gson().toJson(houseBean),
                            Gson().toJson(personBeanSelected))
                } else {
                    toastMessage("请先选择发送目标")
                }
            }
        })
    }

    private fun initUnitConfig() {
        noticePublishStep2_tv_type.text = "单元接收"
        notice_layout_unit.visibility = View.VISIBLE
        val villageBean = EasySharedPreferences.load(VillageBean::class.java)

        notice_unit_tv_villageName.text = villageBean.villageName

        notice_unit_layout_building.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                getData(EasySharedPreferences.load(VillageBean::class.java).villageId, 1)
            }
        })
        notice_unit_layout_unit.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                buildBean?.let {
                    getData(it.id.toInt(), 3)
                } ?: toastMessage("请先选择小区楼栋")
            }
        })

        noticePublish_step2_btn_next.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Only a unit pick is needed for this type. The floor, house and person arguments
                // are sent as empty strings.
                unitBean?.let {
                    val gson = Gson()
                    callback.thirdStep(this@NoticePublish2Fragment.type, gson.toJson(buildBean), gson.toJson(unitBean), "", "", "")
                } ?: toastMessage("请先选择发送目标")
            }
        })
    }

    // level: 1 = buildings, 3 = units, 4 = floors, 5 = houses
    private fun getData(id: Int, level: Int) {
        // The loading dialog opens before the request, and both callbacks hide it.
        showLoadingDialog()
        LotDao.queryCommunityStructure(id, level, object : Callback<LotResult<StructResult>> {
            override fun onFailure(call: Call<LotResult<StructResult>>?, t: Throwable?) {
                call?.cancel()
                hideLoadingDialog()
                EasyLog.DEFAULT.e("queryCommunityStructure--onFailure:" + t?.message)
            }

            override fun onResponse(call: Call<LotResult<StructResult>>?, response: Response<LotResult<StructResult>>?) {
                hideLoadingDialog()
                response?.let {
                    // Only HTTP 200 with a body code of 200 stores the list and opens the dialog.
                    // For example, level 3 then assigns units and calls setDialog(3). A different
                    // body code toasts body.msg, and any other HTTP status ends with no message
                    // after the loader is hidden.
                    if (it.code() == 200) {
                        val body = it.body()
                        if (body.code == 200) {
                            when (level) {
                                1 -> buildes = body.result.result
                                3 -> units = body.result.result
                                4 -> floors = body.result.result
                                5 -> houses = body.result.result
                            }
                            setDialog(level)
                        } else {
                            toastMessage(body.msg)
                        }
                    }
                }
            }
        })
    }

    private fun setDialog(level: Int) {
        // Labels are each item's des, in list order, so the index chosen in the dialog is also the
        // index into that level's list. A level other than 1, 3, 4 or 5 shows nothing.
        val items = mutableListOf<String>()
        when (level) {
            1 -> {
                buildes.forEach {
                    items.add(it.des)
                }
                showSingleChoice(items, level, "请选择小区楼栋")
            }
            3 -> {
                units.forEach {
                    items.add(it.des)
                }
                showSingleChoice(items, level, "请选择楼栋单元")
            }
            4 -> {
                floors.forEach {
                    items.add(it.des)
                }
                showSingleChoice(items, level, "请选择单元楼层")
            }
            5 -> {
                houses.forEach {
                    items.add(it.des)
                }
                showSingleChoice(items, level, "请选择楼层房间")
            }
        }
    }

    private fun showSingleChoice(params: List<String>, level: Int, title: String) {
        MaterialDialog.Builder(hostActivity)
                .title(title)
                .titleGravity(GravityEnum.CENTER)
                .items(params)
                .itemsCallbackSingleChoice(-1, object : MaterialDialog.ListCallbackSingleChoice {
                    override fun onSelection(dialog: MaterialDialog?, itemView: View?, which: Int, text: CharSequence?): Boolean {
                        when (level) {
                            1 -> {
                                // cleanItemContent runs only when a different id replaces an
                                // earlier pick. A first pick, or picking the same item again,
                                // keeps the lower levels. For example, switching from building id
                                // 7 to id 9 clears the unit, floor, house and persons.
                                buildBean?.let {
                                    if (it.id != buildes[which].id) {
                                        cleanItemContent(level)
                                    }
                                }
                                buildBean = buildes[which]
                                // The unit and personal layouts have separate label views, so the
                                // label for the current type is written.
                                if (type == 0) {
                                    notice_unit_tv_building.text = buildBean?.des
                                } else {
                                    if (type == 1) {
                                        notice_personal_tv_building.text = buildBean?.des
                                    }
                                }
                            }
                            3 -> {
                                unitBean?.let {
                                    if (it.id != units[which].id) {
                                        cleanItemContent(level)
                                    }
                                }
                                unitBean = units[which]
                                if (type == 0) {
                                    layout_unit_tv_unit.text = unitBean?.des
                                } else {
                                    if (type == 1) {
                                        layout_personal_tv_unit.text = unitBean?.des
                                    }
                                }
                            }
                            4 -> {
                                floorBean?.let {
                                    if (it.id != floors[which].id) {
                                        cleanItemContent(level)
                                    }
                                }
                                floorBean = floors[which]
                                // Floor and house can only be reached from the personal layout, so
                                // only its labels are set.
                                layout_personal_tv_floor.text = floorBean?.des
                            }
                            5 -> {
                                houseBean?.let {
                                    if (it.id != houses[which].id) {
                                        cleanItemContent(level)
                                    }
                                }
                                houseBean = houses[which]
                                layout_personal_tv_house.text = houseBean?.des
                                // The loading dialog is hidden by the getPersonData callbacks. The
                                // old persons are cleared first so the new result replaces them
                                // instead of appending, and their tags go even if no result comes.
                                showLoadingDialog()
                                personBeanes.clear()
                                personBeanSelected.clear()
                                layout_personal_tl_persons.adapter.notifyDataChanged()
                                getPersonData()
                            }
                        }
                        return true
                    }
                })
                .show()
    }

    private fun getPersonData() {
        // The house id falls back to 0 when no house is chosen.
        CloudDao.queryPersonsWithHouse(EasySharedPreferences.load(UserBean::class.java).access_token,
                houseBean?.id?.toInt() ?: 0, object : BaseCallback<Any>() {
            override fun onSuccess(call: Call<Any>?, response: Response<Any>?) {
                hideLoadingDialog()
                response?.let {
                    // Persons are added only for HTTP 200 with a message of "SUCCESS". Otherwise
                    // result.error is toasted. A null data list leaves the tags empty, because
                    // they were cleared before the request.
                    if (it.code() == 200) {
                        var result = it.body() as BaseResult<*>
                        if (result.message == "SUCCESS") {
                            val data = result.data as List<PersonBean>?
                            data?.let {
                                personBeanes.addAll(it)
                                layout_personal_tl_persons.adapter.notifyDataChanged()
                            }
                        } else {
                            toastMessage(result.error)
                        }
                    }
                }
            }

            override fun onFail(call: Call<Any>?, t: Throwable?) {
                call?.cancel()
                hideLoadingDialog()
                EasyLog.DEFAULT.e("queryPersonsWithHouse--onFail:" + t?.message)
            }

            // Repeats the same query, reading the token and houseBean again. The loader is not
            // hidden here, so it stays up until that new call's own callbacks hide it.
            override fun onReQuest() {
                getPersonData()
            }

            override fun exitLogin() {
                hideLoadingDialog()
                exit()
            }
        })
    }

    /**
     * Clears everything below the given level. Level 1 drops unit, floor and house, 3 drops floor
     * and house, 4 drops house, and 5 drops only the persons. The tags are rebuilt only when
     * persons are loaded, since they show nothing else.
     */
    private fun cleanItemContent(level: Int) {
        when (level) {
            1 -> {
                if (type == 0) {
                    // Level 1 is the only case that blanks a unit label, and it picks the label by
                    // type. The floor and house labels belong to the personal layout and are
                    // blanked for either type.
                    layout_unit_tv_unit.text = ""
                } else if (type == 1) {
                    layout_personal_tv_unit.text = ""
                }
                layout_personal_tv_floor.text = ""
                layout_personal_tv_house.text = ""
                unitBean = null
                floorBean = null
                houseBean = null
                if (personBeanes.size > 0) {
                    personBeanes.clear()
                    personBeanSelected.clear()
                    layout_personal_tl_persons.adapter.notifyDataChanged()
                }
            }
            3 -> {
                layout_personal_tv_floor.text = ""
                layout_personal_tv_house.text = ""
                floorBean = null
                houseBean = null
                if (personBeanes.size > 0) {
                    personBeanes.clear()
                    personBeanSelected.clear()
                    layout_personal_tl_persons.adapter.notifyDataChanged()
                }
            }
            4 -> {
                layout_personal_tv_house.text = ""
                houseBean = null
                if (personBeanes.size > 0) {
                    personBeanes.clear()
                    personBeanSelected.clear()
                    layout_personal_tl_persons.adapter.notifyDataChanged()
                }
            }
            5 -> {
                if (personBeanes.size > 0) {
                    personBeanes.clear()
                    personBeanSelected.clear()
                    layout_personal_tl_persons.adapter.notifyDataChanged()
                }
            }
        }
    }
}

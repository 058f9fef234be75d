/*
 * Home page that shows a grid of navigation actions, the current village, the newest notice and a
 * weather line. On data load it fetches the villages bound to the user's token. The first fetch
 * stores a default village in shared preferences if none is saved, then runs the admin and notice
 * queries, which both read the token and village id back from preferences. The admin result grows
 * the action list from six items to eight or shrinks it back, and the click listener maps grid
 * positions to tabs or activities. Weather arrives through an EventBus HomeEvent carrying an area
 * code, which starts a request whose result fills the date and temperature text.
 */
package com.ralrotix.propertymanagement.ui.home

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.afollestad.materialdialogs.GravityEnum
import com.afollestad.materialdialogs.MaterialDialog
import com.haoge.easyandroid.easy.EasyLog
import com.haoge.easyandroid.easy.EasyPermissions
import com.haoge.easyandroid.easy.EasySharedPreferences
import com.ralrotix.propertymanagement.R
import com.ralrotix.propertymanagement.api.CloudDao
import com.ralrotix.propertymanagement.base.BaseCallback
import com.ralrotix.propertymanagement.base.BaseFragment
import com.ralrotix.propertymanagement.base.BaseResult
import com.ralrotix.propertymanagement.bean.NavigationBean
import com.ralrotix.propertymanagement.bean.NoticeBean
import com.ralrotix.propertymanagement.bean.UserBean
import com.ralrotix.propertymanagement.bean.VillageBean
import com.ralrotix.propertymanagement.bean.WeatherBean
import com.ralrotix.propertymanagement.bean.event.HomeEvent
import com.ralrotix.propertymanagement.bean.event.MainEvent
import com.ralrotix.propertymanagement.ui.ChangeVillageCallback
import com.ralrotix.propertymanagement.ui.OpenFragmentCallback
import com.ralrotix.propertymanagement.ui.home.Personnel.SuperPeopleActivity
import com.ralrotix.propertymanagement.ui.home.comment.CommentsActivity
import com.ralrotix.propertymanagement.ui.home.complaint_and_advice.ComplaintAndAdviceActivity
import com.ralrotix.propertymanagement.ui.home.hotline.ServiceHotLineActivity
import com.ralrotix.propertymanagement.ui.home.repairs.RepairsActivity
import com.ralrotix.propertymanagement.util.ACache
import com.ralrotix.propertymanagement.util.LocationHolder
import com.ralrotix.propertymanagement.util.NetWorkStateReceiver
import com.zhy.adapter.recyclerview.CommonAdapter
import com.zhy.adapter.recyclerview.MultiItemTypeAdapter
import com.zhy.adapter.recyclerview.base.ViewHolder
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Calendar

/**
 * Registers with EventBus in onCreate and unregisters in onDestroy, so the HomeEvent subscription
 * spans the fragment's whole life, not only the life of its view; code that touches views
 * therefore checks view for null first.
 */
class HomeFragment : BaseFragment() {
    private var mChangeVillageCallback: ChangeVillageCallback? = null
    private var mCallback: OpenFragmentCallback? = null
    /**
     * Last fetched village list; a dialog choice index and the saved position both index into this
     * list.
     */
    val villages: MutableList<VillageBean> = mutableListOf()
    /**
     * Backs the grid adapter directly; queryAdmin reads its size (6 or 8) to tell whether the two
     * admin items are already present, so other code must not add or remove items.
     */
    val data = mutableListOf<NavigationBean>()
    override fun getLayoutId(): Int = R.layout.fragment_home

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
    }

    /**
     * The adapter keeps a reference to data, so later adds and removes in queryAdmin appear after
     * notifyDataSetChanged. initEvent casts this adapter to CommonAdapter, so initPage must set it
     * first.
     */
    override fun initPage(savedInstanceState: Bundle?) {
        // Three columns: the six base items fill two rows, and the two admin items make a third
        // row.
        view!!.findViewById<RecyclerView>(R.id.ll_rv_action).layoutManager = GridLayoutManager(context, 3);

        //设置导航栏数据
        data.add(NavigationBean(R.mipmap.home_notice_action, "通知公告"))
        data.add(NavigationBean(R.mipmap.hone_repairs_action, "报事报修"))
        data.add(NavigationBean(R.mipmap.home_complaints_action, "投诉建议"))
        data.add(NavigationBean(R.mipmap.home_number_action, "便民号码"))
        data.add(NavigationBean(R.mipmap.home_comment_action, "意见征集"))
        data.add(NavigationBean(R.mipmap.home_communication_action, "邻里交流"))
        // convert binds each item's icon and label; a null holder or item leaves that cell
        // unbound.
        view!!.findViewById<RecyclerView>(R.id.ll_rv_action).adapter = object : CommonAdapter<NavigationBean>(context, R.layout.home_item_action_layout, data) {
            override fun convert(holder: ViewHolder?, t: NavigationBean?, position: Int) {
                holder?.apply {
                    t?.apply {
                        setImageResource(R.id.iv_action_picture_item, resId)
                        setText(R.id.tv_action_content_item, name)
                    }
                }
            }
        }
    }

    /**
     * The village query is sent first, and the notice and admin queries follow from its result.
     * LocationHolder is created right after the permission request is issued, not after it is
     * granted; the callback only shows a toast on refusal. The retry button in showNetError runs
     * this whole method again.
     */
    override fun initData() {
        super.initData()
        //查询小区
        queryVillageInfo(true)
        EasyPermissions.create(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                .callback { validatePermission ->
                    if (!validatePermission) {
                        toastMessage("拒绝定位权限，无法获取天气信息！，可再次进入同意该权限")
                    }
                }.request(activity!!)
        LocationHolder(context!!)
    }

    /**
     * 查询通告信息
     */
    fun queryNotice() {
        // Token and village id are loaded from preferences on each call, so this must run after a
        // village has been saved; the id is sent as a string.
        CloudDao.queryNewNotices(EasySharedPreferences.load(UserBean::class.java).access_token, EasySharedPreferences.load(VillageBean::class.java).villageId.toString(),
                object : BaseCallback<BaseResult<NoticeBean>>() {
                    override fun onSuccess(call: Call<BaseResult<NoticeBean>>?, response: Response<BaseResult<NoticeBean>>?) {
                        if (response == null) return
                        // Only HTTP 200 is handled; any other code leaves the notice text as it
                        // was.
                        when (response.code()) {
                            200 -> {
                                response.body().run {
                                    // The notice text is updated only when the message is SUCCESS
                                    // and data is present, and only while the page has its view.
                                    // Any other body leaves it unchanged.
                                    if (message == "SUCCESS" && data != null) {
                                        data!!.run {
                                            view?.findViewById<TextView>(R.id.home_rl_tv_notice)?.text = content
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // A failure is only logged; the notice text keeps its previous value.
                    override fun onFail(call: Call<BaseResult<NoticeBean>>?, t: Throwable?) {
                        EasyLog.DEFAULT.e("queryNewNotices--onFail${t?.message}")
                    }

                    // The repeat re-reads preferences, so it uses whichever village is stored at
                    // that moment.
                    override fun onReQuest() {
                        queryNotice()
                    }

                    override fun exitLogin() {
                        exit()
                    }

                })
    }

    /**
     * Positions follow the order of data: 0 to 5 are the base items, and 6 and 7 can only be
     * tapped after queryAdmin has added the admin items.
     */
    override fun initEvent() {
        (view!!.findViewById<RecyclerView>(R.id.ll_rv_action).adapter as CommonAdapter<*>).setOnItemClickListener(object : MultiItemTypeAdapter.OnItemClickListener {
            override fun onItemClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int) {
                when (position) {
                    0 -> {
                        //通知公告
                        mCallback?.switchTab(1)
                    }
                    1 -> {
                        //报事报修
                        startActivity(Intent(context, RepairsActivity::class.java))
                    }
                    2 -> {
                        //投诉建议
                        startActivity(Intent(context, ComplaintAndAdviceActivity::class.java))
                    }
                    3 -> {
                        //便民服务
                        startActivity(Intent(context, ServiceHotLineActivity::class.java))
                    }
                    4 -> {
                        //物业评价
                        startActivity(Intent(context, CommentsActivity::class.java))
                    }
                    5 -> {
                        //邻里交流
                        mCallback?.switchTab(2)
                        // After switching to tab 2, a MainEvent with code 1 is posted for other
                        // subscribers.
                        EventBus.getDefault().post(MainEvent(1, "1"))
                    }
                    6 -> {
                        //报事类型
                        startActivity(Intent(context, RepairsManagerActivity::class.java))
                    }
                    7 -> {
                        //人员管理
                        startActivity(Intent(context, SuperPeopleActivity::class.java))
                    }
                }
            }

            override fun onItemLongClick(view: View?, holder: RecyclerView.ViewHolder?, position: Int): Boolean {
                return false
            }
        })
        // Tapping the village label fetches the list again with isFirst false, which opens the
        // chooser dialog.
        view!!.findViewById<TextView>(R.id.home_rl_tv_villageInfo).setOnClickListener { queryVillageInfo(false) }
        // "More" switches to tab 1, the same tab as grid position 0.
        view!!.findViewById<TextView>(R.id.home_rl_tv_more).setOnClickListener { mCallback?.switchTab(1) }
    }

    /**
     * Pairs with the registration in onCreate; without it the bus would keep delivering events to
     * a destroyed fragment.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * 查询小区信息
     */
    fun queryVillageInfo(isFirst: Boolean) {

        // isFirst true appends the fetched list, saves a default village if needed, and starts the
        // admin and notice queries. isFirst false replaces the list and shows a single-choice
        // dialog that preselects the saved position.
        CloudDao.queryBindVillagesInfo(EasySharedPreferences.load(UserBean::class.java).access_token, object : BaseCallback<BaseResult<List<VillageBean>>>() {
            override fun onSuccess(call: Call<BaseResult<List<VillageBean>>>?, response: Response<BaseResult<List<VillageBean>>>?) {
                if (response == null) return
                when (response.code()) {
                    200 -> {
                        response.body().data?.let {
                            if (it.isNotEmpty()) {
                                if (isFirst) {
                                    // Appends without clearing, unlike the chooser branch below.
                                    villages.addAll(it)
                                    val savedVillage = EasySharedPreferences.load(VillageBean::class.java)
                                    // A saved village with an empty name counts as none chosen.
                                    // For example, on a first login the village at index 0 is
                                    // stored, and its position is left at the stored value.
                                    if (savedVillage.villageName.isEmpty()) {
                                        savedVillage.villageId = villages[0].villageId
                                        savedVillage.villageName = villages[0].villageName
                                        savedVillage.apply()
                                    }
                                    queryAdmin()
                                    //首次进入查询通知主要内容
                                    queryNotice()
                                    view?.findViewById<TextView>(R.id.home_rl_tv_villageInfo)?.text = savedVillage.villageName

                                } else {
                                    villages.clear()
                                    villages.addAll(it)
                                    //选择小区
                                    val villageArrays = mutableListOf<String>()
                                    val savedVillage = EasySharedPreferences.load(VillageBean::class.java)
                                    for (i in 0 until villages.size)
                                        villageArrays.add(villages[i].villageName)
                                    // The dialog preselects savedVillage.position, the index saved
                                    // by the last choice. Returning true from the callback accepts
                                    // the selection.
                                    MaterialDialog.Builder(hostActivity).title("选择小区").titleGravity(GravityEnum.CENTER).titleColor(Color.parseColor("#000000"))
                                            .items(villageArrays as Collection<Any?>).itemsCallbackSingleChoice(savedVillage.position) { dialog, _, which, _ ->
                                                dialog.dismiss()
                                                // The chosen index is also kept in ACache under
                                                // "default", as a string.
                                                ACache.get(context).put("default", which.toString())
                                                // The choice is saved before the change callback,
                                                // queryAdmin and queryNotice run, because all depend
                                                // on the stored village.
                                                savedVillage.villageName = villages[which].villageName
                                                savedVillage.villageId = villages[which].villageId
                                                savedVillage.position = which
                                                savedVillage.apply()
                                                //发送更改消息
                                                mChangeVillageCallback?.onChangeVillage()
                                                view!!.findViewById<TextView>(R.id.home_rl_tv_villageInfo).text = savedVillage.villageName
                                                queryAdmin()
                                                queryNotice()
                                                true
                                            }.build().show()
                                }
                                // A non-empty list returns here, so it skips the failure toast
                                // below; an empty list, null data or a non-200 code fall through
                                // to it.
                                return
                            } else {
                                // An empty list shows a dialog that can't be cancelled and whose
                                // button calls exit(); the toast below is shown as well.
                                showDialog("当前用户无任何小区，不能进行任何操作，请联系管理员！", MaterialDialog.SingleButtonCallback { _, _ ->
                                    //无任何小区,不能执行操作，跳退出登录界面
                                    exit()
                                }).setCancelable(false)
                            }
                        }
                    }
                }
                // Reached for a non-200 code, null data or an empty list.
                toastMessage("小区查询失败")
            }


            override fun onFail(call: Call<BaseResult<List<VillageBean>>>?, t: Throwable?) {
                EasyLog.DEFAULT.e("queryBindVillagesInfo——onFail：${t?.message}")
                toastMessage("小区查询失败")
            }

            override fun onReQuest() {
                // The repeat keeps the same isFirst, so a retried first load still saves the
                // default village and starts the follow-up queries.
                queryVillageInfo(isFirst)
            }

            override fun exitLogin() {
                exit()

            }
        })
    }

    /**
     * 查询是否存在管理员权限
     */
    fun queryAdmin() {
        // Toggles the grid between six items and eight, depending on whether the server answers
        // SUCCESS for the stored village.
        CloudDao.queryAdmin(EasySharedPreferences.load(UserBean::class.java).access_token, EasySharedPreferences.load(VillageBean::class.java).villageId.toString(),
                object : BaseCallback<BaseResult<Any>>() {
                    override fun onSuccess(call: Call<BaseResult<Any>>?, response: Response<BaseResult<Any>>?) {
                        if (response == null) return
                        when (response.code()) {
                            200 -> {
                                // A SUCCESS message is read as having admin rights; any other
                                // message, including null, means no admin rights.
                                when (response.body().message == "SUCCESS") {
                                    true -> {
                                        //存在管理员权限

                                        if (data.size == 6) {
                                            data.add(NavigationBean(R.mipmap.home_repairs_admin_action, "报修类型"))
                                            data.add(NavigationBean(R.mipmap.home_person_admin, "人员管理"))
                                            view?.findViewById<RecyclerView>(R.id.ll_rv_action)?.adapter?.notifyDataSetChanged()
                                            //管理员权限
                                            EasySharedPreferences.load(VillageBean::class.java).apply {
                                                isAdministrator = true
                                                apply()
                                            }
                                        }
                                    }
                                    false -> {
                                        //不存在管理员权限
                                        if (data.size == 8) {
                                            // Index 7 is removed before index 6, so the first
                                            // removal doesn't shift the other item. Removing 6
                                            // first would move the old item 7 to index 6, and
                                            // removeAt(7) on a seven-item list would throw.
                                            data.removeAt(7)
                                            data.removeAt(6)
                                            view?.findViewById<RecyclerView>(R.id.ll_rv_action)?.adapter?.notifyDataSetChanged()
                                            // isAdministrator is written only when the list
                                            // actually changes; if the grid already matches, the
                                            // stored flag is left untouched.
                                            EasySharedPreferences.load(VillageBean::class.java).apply {
                                                isAdministrator = false
                                                apply()
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // A failure is only logged, and the grid keeps its current items.
                    override fun onFail(call: Call<BaseResult<Any>>?, t: Throwable?) {
                        EasyLog.DEFAULT.e("queryAdmin——onFail：${t?.message}")
                    }

                    override fun onReQuest() {
                        queryAdmin()
                    }

                    override fun exitLogin() {
                        exit()
                    }
                })

    }

    /**
     * Delivered on the main thread. Code 0 carries an area code in msg and triggers a weather
     * request; other codes are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: HomeEvent<Any>) {
        when (event.code) {
            0 -> getWeatherInfo(event.msg)
        }
    }

    /**
     * Expects a non-null area code. The request is not sent while the host activity is finishing
     * or destroyed.
     */
    private fun getWeatherInfo(adCode: String?) {
        activity?.run {
            if (!isDestroyed && !isFinishing) {
                CloudDao.queryWeatherInfo(adCode!!, object : Callback<WeatherBean> {
                    override fun onFailure(call: Call<WeatherBean>?, t: Throwable?) {
                        // The failed call is cancelled and logged; the shown weather stays as it
                        // was.
                        call?.cancel()
                        EasyLog.DEFAULT.e("queryWeatherInfo——onFailure：${t?.message}")
                    }

                    @SuppressLint("SetTextI18n")
                    override fun onResponse(call: Call<WeatherBean>?, response: Response<WeatherBean>?) {
                        if (response == null) return
                        // The response arrives later, so the host activity and this page's view are
                        // checked again before any views are touched.
                        when (this@HomeFragment.activity?.run { !isDestroyed && !isFinishing } == true && view != null) {
                            true -> {
                                //正常使用
                                when (response.code()) {
                                    200 -> {
                                        val weatherBean = response.body()
                                        // Only the first forecast and its first cast are shown.
                                        // For example, nighttemp 18 and daytemp 26 display as
                                        // "18--26℃". An area with no forecast leaves the shown
                                        // weather as it was.
                                        val city = weatherBean.forecasts.firstOrNull()?.city ?: return
                                        val cast = weatherBean.forecasts[0].casts.firstOrNull() ?: return
                                        val temp = "${cast.nighttemp}--${cast.daytemp}℃"
                                        // The date comes from the device calendar, not from the
                                        // forecast.
                                        view!!.findViewById<TextView>(R.id.home_rl_tv_date).text = getDateText()
                                        view!!.findViewById<TextView>(R.id.home_rl_tv_temp).text = "$city $temp"

                                    }
                                }
                            }
                            else -> {}
                        }
                    }

                })
            }
        }
    }

    /**
     * Builds month, day and weekday text from the device clock. For example, Wednesday 5 March
     * gives MONTH 2, which becomes "03", day "05" and weekday index 3.
     */
    private fun getDateText(): String {
        val weekArray = arrayListOf("星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六")
        return with(Calendar.getInstance()) {
            //月份从0开始，需加1
            val month = get(Calendar.MONTH) + 1
            val monthS = if (month < 10) "0$month" else month.toString()
            val date = get(Calendar.DAY_OF_MONTH)
            val dateS = if (date < 10) "0$date" else date.toString()
            // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), and weekArray starts with Sunday,
            // so subtracting 1 gives indexes 0 to 6. The clamp keeps the index from going below
            // zero.
            var weekDay = get(Calendar.DAY_OF_WEEK) - 1
            if (weekDay < 0) weekDay = 0
            "${monthS}月${dateS}日" + " " + weekArray[weekDay]
        }
    }

    /**
     * Returns this so the host can chain setCallback and setChangeCallback when it creates the
     * fragment.
     */
    fun setCallback(callback: OpenFragmentCallback): HomeFragment {
        mCallback = callback
        return this
    }

    fun setChangeCallback(callback: ChangeVillageCallback): HomeFragment {
        mChangeVillageCallback = callback
        return this
    }

    /**
     * Hiding is posted to the main looper, so it runs on the UI thread whichever thread calls
     * this; the retry listener is detached as well.
     */
    override fun restStateLayout() {
        super.restStateLayout()
        Handler(Looper.getMainLooper()).post {
            //隐藏错误信息
            view!!.findViewById<View>(R.id.home_error_layout).apply {
                visibility = View.GONE
                findViewById<Button>(R.id.retry).setOnClickListener(null)

            }
        }
    }

    /**
     * Shows the error layout through view.post, and only when the view exists; retry runs initData
     * again, which repeats the village query, the permission request and the LocationHolder setup.
     */
    override fun showNetError() {
        super.showNetError()
        if (view != null) {
            view!!.post {
                //设置错误信息
                view!!.findViewById<View>(R.id.home_error_layout).apply {
                    visibility = View.VISIBLE
                    findViewById<Button>(R.id.retry).setOnClickListener { initData() }
                }
            }
        }
    }


    /**
     * Connectivity is checked once here, when the view already exists, so showNetError can find
     * the error layout.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (!NetWorkStateReceiver.isConnected(hostActivity)) {
            showNetError()
        }
    }


}

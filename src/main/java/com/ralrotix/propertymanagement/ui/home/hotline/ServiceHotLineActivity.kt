/*
 * Shows service phone numbers in tabs, one tab per service type, with each tab's list held by a
 * ServiceHotLineFragment. initData starts two independent requests: getTabTitle fills titles, then
 * builds fragments, tabs and the pager adapter, while queryAdmin reveals a toolbar button that
 * opens AddServiceLineActivity. titles and fragments are kept index-aligned, so tab i shows
 * fragments[i] for titles[i]. When an add or edit screen returns RESULT_OK, every fragment is told
 * to reload.
 */
package com.ralrotix.propertymanagement.ui.home.hotline

import android.app.Activity
import android.content.Intent
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.Gson
import com.haoge.easyandroid.easy.EasyLog
import com.haoge.easyandroid.easy.EasySharedPreferences
import com.ralrotix.propertymanagement.R
import com.ralrotix.propertymanagement.api.CloudDao
import com.ralrotix.propertymanagement.base.BaseActivity
import com.ralrotix.propertymanagement.base.BaseCallback
import com.ralrotix.propertymanagement.base.BaseResult
import com.ralrotix.propertymanagement.bean.ServicesTypeBean
import com.ralrotix.propertymanagement.bean.UserBean
import com.ralrotix.propertymanagement.bean.VillageBean
import com.zhy.view.flowlayout.TagFlowLayout
import kotlinx.android.synthetic.main.home_activity_service_hotline.*
import retrofit2.Call
import retrofit2.Response

/**
 * Request code for the add screen; only an OK result with this code or REQ_EDIT triggers a reload
 * in onActivityResult.
 */
private const val REQ_ADD = 100
/**
 * Not private, so code outside this file can use it as a request code; an OK result with it
 * reloads every tab here.
 */
const val REQ_EDIT = 200

class ServiceHotLineActivity : BaseActivity() {
    /**
     * Service types in tab order; entry 0 is the leading entry added in getTabTitle, and the list
     * is filled only there.
     */
    val titles: MutableList<ServicesTypeBean> = mutableListOf()
    /**
     * One fragment per entry in titles at the same index; the adapter may swap entries for
     * restored instances.
     */
    val fragments: MutableList<ServiceHotLineFragment> = mutableListOf()

    override fun initView() {
        initStatusBar()
        setContentView(R.layout.home_activity_service_hotline)
        initToolBar(serviceHotLine_top_layout.findViewById(R.id.tb_toolbar))
        serviceHotLine_top_layout.findViewById<TextView>(R.id.tv_title).text = "便民号码"
    }

    override fun initData() {
        // The loading dialog is hidden only by getTabTitle's callbacks; queryAdmin never touches
        // it, and the two requests finish in no fixed order.
        showLoadingDialog()
        getTabTitle()
        queryAdmin()
    }

    fun queryAdmin(){
        // Only an HTTP 200 whose body message is "SUCCESS" shows the add button; any other outcome
        // leaves it hidden without a message.
        CloudDao.queryAdmin(
            EasySharedPreferences.load(UserBean::class.java).access_token,
            EasySharedPreferences.load(VillageBean::class.java).villageId.toString(),
            object : BaseCallback<BaseResult<Any>>() {
                override fun onSuccess(
                    call: Call<BaseResult<Any>>?,
                    response: Response<BaseResult<Any>>?
                ) {
                    when (response?.code()) {
                        200 -> {
                            if (response.body().message == "SUCCESS") {
                                serviceHotLine_top_layout.findViewById<TextView>(R.id.tv_rightmenu)
                                    .text = "添加号码"
                                serviceHotLine_top_layout.findViewById<TextView>(R.id.tv_rightmenu)
                                    .apply { visibility = View.VISIBLE }
                                serviceHotLine_top_layout.findViewById<TextView>(R.id.tv_rightmenu)
                                    .setOnClickListener {
                                        // titles is serialized when the button is clicked, so a
                                        // click before getTabTitle finishes sends whatever the
                                        // list holds at that moment.
                                        startActivityForResult(
                                            Intent(this@ServiceHotLineActivity,AddServiceLineActivity::class.java)
                                                .putExtra("data",Gson().toJson(titles))
                                            ,REQ_ADD
                                        )
                                    }
                            }
                        }
                    }
                }

                override fun onFail(call: Call<BaseResult<Any>>?, t: Throwable?) {
                    EasyLog.DEFAULT.e("queryAdmin——onFail：${t?.message}")
                }

                // Reissues the same request, reloading the token and village id from preferences.
                override fun onReQuest() {
                    queryAdmin()
                }

                override fun exitLogin() {
                    exit()
                }
            }
        )
    }

    private fun getTabTitle() {
        CloudDao.queryServicesType(object : BaseCallback<BaseResult<Any>>() {
            override fun onSuccess(
                call: Call<BaseResult<Any>>?,
                response: Response<BaseResult<Any>>?
            ) {
                // Hidden before the status is checked, so a non-200 reply also clears the dialog.
                hideLoadingDialog()
                if (response?.code() == 200) {
                    val result = response.body()
                    if (result.message == "SUCCESS") {
                        // Placed first so tab 0 is this entry; its fragment is created with an
                        // empty uuid.
                        titles.add(ServicesTypeBean(uuid = "", createTime = 0, updateTime = 0, picture = "", name = "全部", flag = 0))
                        // A null data field leaves only the leading entry, giving a single tab.
                        titles.addAll(result.data as MutableList<ServicesTypeBean>? ?: mutableListOf())
                        initFragment(true)
                        // Called after the tabs exist, because it reshapes the views those tabs
                        // created.
                        setTabWidthBy(serviceHotLine_rl_tl_title)
                    } else {
                        // A non-SUCCESS body shows its error text; a non-200 code shows nothing at
                        // all.
                        toastMessage(result.error)
                    }
                }
            }

            override fun onFail(call: Call<BaseResult<Any>>?, t: Throwable?) {
                EasyLog.DEFAULT.e("queryServicesType——onFail:${t?.message}")
                hideLoadingDialog()
            }

            override fun onReQuest() {
                getTabTitle()
            }

            override fun exitLogin() {
                hideLoadingDialog()
                exit()
            }
        })
    }

    /**
     * true builds fragments, tabs and adapter from titles and must run once, since a second call
     * would append duplicates; false only reloads the existing fragments.
     */
    fun initFragment(isFirst: Boolean) {
        if (isFirst) {
            for (title in titles) {
                fragments.add(ServiceHotLineFragment.newInstance(title.uuid))
                // Names longer than 5 characters are cut: a 7-character name becomes its first 5
                // characters plus an ellipsis, while a 5-character name is kept whole.
                serviceHotLine_rl_tl_title.addTab(
                    serviceHotLine_rl_tl_title.newTab()
                        .setText(
                            "${if (title.name.length > 5) "${title.name.substring(
                                0,
                                5
                            )}…" else title.name}"
                        )
                )
            }
            serviceHotLine_rl_vp_list.adapter =
                object : FragmentPagerAdapter(supportFragmentManager) {
                    override fun getItem(position: Int): Fragment {
                        return fragments[position]
                    }

                    override fun getCount(): Int {
                        return fragments.size
                    }

                    // After a recreation the pager shows the fragments the system restored, not those made
                    // above, so the list takes the ones it shows and a reload reaches them.
                    override fun instantiateItem(container: ViewGroup, position: Int): Any {
                        return super.instantiateItem(container, position).also { fragments[position] = it as ServiceHotLineFragment }
                    }

                    override fun getPageTitle(position: Int): CharSequence? {
                        return "${if (titles[position].name.length > 5) "${titles[position].name.substring(
                            0,
                            5
                        )}…" else titles[position].name}"
                    }
                }
            // setupWithViewPager rebuilds the tabs from the adapter's getPageTitle, which applies
            // the same 5-character cut, so the labels stay the same.
            serviceHotLine_rl_tl_title.setupWithViewPager(serviceHotLine_rl_vp_list)
        } else {
            // Reuses each fragment's first-visible hook as its reload path.
            fragments.forEach {
                it.onFragmentFirstVisible()
            }
        }
    }

    /**
     * 设置TabLayout中各tab的宽度
     */
    fun setTabWidthBy(tabLayout: TabLayout) {
        // Posted so it runs after layout, when the tab views and their text views exist.
        tabLayout.post {
            try {
                // Reaches private fields of the support TabLayout through reflection; if a field
                // is missing, the exception is caught and printed, and the tabs keep their default
                // widths.
                val declaredField = tabLayout.javaClass.getDeclaredField("mTabStrip")
                declaredField.isAccessible = true
                val mTabStrip = declaredField.get(tabLayout) as LinearLayout
                // A 10dp margin goes on each side of every tab.
                val dip2px = TagFlowLayout.dip2px(tabLayout.context, 10f)
                for (i in 0 until mTabStrip.childCount) {
                    val tabView = mTabStrip.getChildAt(i)
                    //拿到tabView的mTextView字段
                    val declaredField2 = tabView.javaClass.getDeclaredField("mTextView")
                    declaredField2.isAccessible = true
                    //拿到TextView
                    val mTextView = declaredField2.get(tabView) as View
                    //去掉tab的内间距
                    tabView.setPadding(0, 0, 0, 0)
                    //上面处理了tab横向的内间距，下面开始处理宽度
                    mTextView.measure(0, 0)
                    val width = mTextView.measuredWidth
                    val params = tabView.layoutParams as LinearLayout.LayoutParams
                    params.width = width
                    params.leftMargin = dip2px
                    params.rightMargin = dip2px
                    tabView.layoutParams = params
                    tabView.invalidate()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Add and edit results are handled the same way: every tab reloads, and the tabs
        // themselves are not rebuilt.
        if (requestCode == REQ_ADD && resultCode == Activity.RESULT_OK){
            initFragment(false)
        }else if (requestCode == REQ_EDIT && resultCode == Activity.RESULT_OK){
            initFragment(false)
        }
    }
}

/*
 * Shows property staff split into tabs by role. It fetches the role list, puts an all-roles entry
 * with an empty type first, and builds one SuperPeopleFragment per entry inside a ViewPager linked
 * to the TabLayout. titles and fragments are filled in the same loop, so index i of each describes
 * the same page. The toolbar's right menu opens EditRoleActivity, and rows in the fragments open
 * the detail screen through this activity. When either screen returns RESULT_OK, every fragment
 * reloads its list and the tabs are not rebuilt.
 */
package com.ralrotix.propertymanagement.ui.home.Personnel

import android.app.Activity
import android.content.Intent
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.view.View
import android.view.ViewGroup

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
import kotlinx.android.synthetic.main.home_activity_super_people.*
import kotlinx.android.synthetic.main.home_activity_super_people.view.*

import retrofit2.Call
import retrofit2.Response

/**
 * Request code for the add screen opened from the toolbar; onActivityResult treats it the same as
 * REQ_ROLEDETAIL.
 */
private const val REQ_ADD = 100

/**
 * Request code for the detail screen. SuperPeopleFragment starts it through this activity, so the
 * result arrives here.
 */
const val REQ_ROLEDETAIL=200
/**
 * 超级物业人员管理
 */
class SuperPeopleActivity : BaseActivity() {
    /**
     * Tab entries in page order; index 0 is the all-roles entry with an empty type, added before
     * the server roles.
     */
    private val titles: MutableList<RepairTypeBean> = mutableListOf()
    /**
     * One page per entry of titles at the same index; the pager adapter reads it by position, and
     * a reload walks it.
     */
    val fragments: MutableList<SuperPeopleFragment> = mutableListOf()
    override fun initView() {
        initStatusBar()
        setContentView(R.layout.home_activity_super_people)
        initToolBar(superPeople_top_layout.tb_toolbar)
        superPeople_top_layout.tv_title.text = "人员管理"
        superPeople_top_layout.tv_rightmenu.text = "添加"
        superPeople_top_layout.tv_rightmenu.visibility = View.VISIBLE
    }

    /**
     * The loading dialog is hidden later in the callback, on any non-null response or on failure.
     */
    override fun initData() {
        showLoadingDialog()
        getTabTitle()
    }

    override fun initEvent() {
        super.initEvent()
        superPeople_top_layout.tv_rightmenu.setOnClickListener {
            startActivityForResult(Intent(this, EditRoleActivity::class.java), REQ_ADD)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both checks are needed: a cancelled add or detail screen leaves the lists as they are.
        // Passing false reloads the existing pages rather than adding tabs.
        if (resultCode==Activity.RESULT_OK&&(requestCode== REQ_ADD|| requestCode== REQ_ROLEDETAIL)){
            initFragment(false)
        }
    }

    private fun getTabTitle() {
        CloudDao.queryPropertyRole(EasySharedPreferences.load<UserBean>().access_token,
                EasySharedPreferences.load<VillageBean>().villageId.toString(),
                object : BaseCallback<Any>() {
                    override fun onSuccess(call: Call<Any>?, response: Response<Any>?) {
                        response?.let {
                            hideLoadingDialog()
                            if (it.code() == 200) {
                                // The callback is typed Any, so the body is cast to read message,
                                // data and error.
                                var result = response.body() as BaseResult<*>
                                if (result.message == "SUCCESS") {
                                    // Example: two roles from the server give titles of all, A, B,
                                    // so three pages, the first querying with an empty type.
                                    titles.add(RepairTypeBean("", "全部", "", false, false, 0))
                                    val data = result.data as List<RepairTypeBean>?
                                    if (null != data) {
                                        titles.addAll(data)
                                    }
                                    initFragment(true)
                                } else {
                                    toastMessage(result.error)
                                }
                            }
                        }
                    }

                    override fun onFail(call: Call<Any>?, t: Throwable?) {
                        hideLoadingDialog()
                        EasyLog.DEFAULT.e("queryPropertyRole——onFail:${t?.message}")
                        call?.cancel()
                    }

                    // Runs the whole role query again when the callback asks for a retry.
                    override fun onReQuest() {
                        getTabTitle()
                    }

                    override fun exitLogin() {
                        exit()
                    }
                })
    }

    /**
     * With isFirst true it builds the pages and pager once from titles; with false it only asks
     * each existing fragment to load its list again.
     */
    private fun initFragment(isFirst: Boolean) {
        if (isFirst) {
            for (bean in titles) {
                fragments.add(SuperPeopleFragment.newInstance(bean.type))
                people_rl_tl_title.addTab(people_rl_tl_title.newTab().setText(bean.name))
            }
            people_rl_vp_list.adapter = object : FragmentPagerAdapter(supportFragmentManager) {

                override fun getItem(position: Int): Fragment {
                    return fragments[position]
                }

                override fun getCount(): Int {
                    return fragments.size
                }

                // After a recreation the pager shows the fragments the system restored, not those made
                // above, so the list takes the ones it shows and a reload reaches them.
                override fun instantiateItem(container: ViewGroup, position: Int): Any {
                    return super.instantiateItem(container, position).also { fragments[position] = it as SuperPeopleFragment }
                }

                // Tab labels come from here once setupWithViewPager runs, so titles must stay in
                // step with fragments.
                override fun getPageTitle(position: Int): CharSequence? {
                    return titles[position].name
                }
            }
            people_rl_tl_title.setupWithViewPager(people_rl_vp_list)

        } else {
            // No role query here: the tab set stays fixed and only each page's people list is
            // refreshed.
            for (f in fragments) {
                f.initFirstData()
            }
        }
    }
}

/*
 * Builds a screen with a toolbar and a tab strip above a pager that holds four RepairsFragment
 * pages, one for each status filter. initView loads the layout, sets up the toolbar and title, and
 * then fills fragments in the same order as titles. Because of that order, the pager adapter can
 * use one position to index both lists. setupWithViewPager then links the tab strip to the pager.
 */
package com.ralrotix.propertymanagement.ui.home.repairs

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.support.v7.widget.Toolbar
import android.widget.TextView

import com.ralrotix.propertymanagement.R
import com.ralrotix.propertymanagement.base.BaseActivity
import kotlinx.android.synthetic.main.home_activity_repairs.*

class RepairsActivity : BaseActivity() {

    val fragments: MutableList<RepairsFragment> = mutableListOf()

    val titles = arrayListOf("全部", "未处理", "处理中", "已处理")

    override fun initView() {

        initStatusBar()
        // The layout must be set before any synthetic view such as repairs_top_layout is used, or
        // those lookups find no view.
        setContentView(R.layout.home_activity_repairs)

        val toolbar = repairs_top_layout.findViewById<Toolbar>(R.id.tb_toolbar)

        initToolBar(toolbar)

        repairs_top_layout.findViewById<TextView>(R.id.tv_title).text = "报事报修"

        repairs_rl_tl_title.addTab(repairs_rl_tl_title.newTab().setText(titles[0]))

        // Only the first page gets the launching intent's boolean "data" extra, which is false
        // when absent; the other pages always get false.
        fragments.add(RepairsFragment.newInstance(STATE_HOME_NORMAL, intent.getBooleanExtra("data", false)))
        repairs_rl_tl_title.addTab(repairs_rl_tl_title.newTab().setText(titles[1]))

        fragments.add(RepairsFragment.newInstance(STATE_HOME_INIT, false))
        repairs_rl_tl_title.addTab(repairs_rl_tl_title.newTab().setText(titles[2]))

        fragments.add(RepairsFragment.newInstance(STATE_HOME_PROCESSING, false))
        repairs_rl_tl_title.addTab(repairs_rl_tl_title.newTab().setText(titles[3]))

        fragments.add(RepairsFragment.newInstance(STATE_HOME_PROCESSED, false))


        repairs_rl_vp_list.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int): Fragment {
                return fragments[position]
            }

            override fun getPageTitle(position: Int): CharSequence? {
                return titles[position]
            }

            override fun getCount(): Int {
                // The count stays 4, so fragments and titles must each hold at least four entries,
                // or getItem and getPageTitle go out of bounds.
                return 4
            }
        }

        repairs_rl_tl_title.setupWithViewPager(repairs_rl_vp_list)
    }

    override fun initData() {

    }
}

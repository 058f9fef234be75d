/*
 * Shows complaints and suggestions as three swipeable pages (all, unreplied, replied) under a tab
 * bar. Each page is a ComplaintAndAdviceFragment created with its own integer argument. The view
 * pager takes its pages from the fragments list. The tab bar then builds its tabs from the
 * adapter's page titles.
 */
package com.ralrotix.propertymanagement.ui.home.complaint_and_advice

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.support.v7.widget.Toolbar
import android.widget.TextView

import com.ralrotix.propertymanagement.R
import com.ralrotix.propertymanagement.base.BaseActivity

import kotlinx.android.synthetic.main.activity_complaint_and_advice.*

class ComplaintAndAdviceActivity : BaseActivity() {
    // List positions are the page order, so they must match the titles in getPageTitle.
    val fragments = mutableListOf<ComplaintAndAdviceFragment>()

    override fun initView() {
        initStatusBar()
        setContentView(R.layout.activity_complaint_and_advice)
        initToolBar(complaintAndAdvice_top_layout.findViewById<Toolbar>(R.id.tb_toolbar))
        complaintAndAdvice_top_layout.findViewById<TextView>(R.id.tv_title).text = "投诉建议"
        complaintAndAdvice_rl_tl_title.addTab(complaintAndAdvice_rl_tl_title.newTab().setText("全部"))
        complaintAndAdvice_rl_tl_title.addTab(complaintAndAdvice_rl_tl_title.newTab().setText("未回复"))
        complaintAndAdvice_rl_tl_title.addTab(complaintAndAdvice_rl_tl_title.newTab().setText("已回复"))
        // Arguments -1, 0 and 1 go to the all, unreplied and replied pages, in that order.
        fragments.add(ComplaintAndAdviceFragment.newInstance(-1))
        fragments.add(ComplaintAndAdviceFragment.newInstance(0))
        fragments.add(ComplaintAndAdviceFragment.newInstance(1))
        complaintAndAdvice_rl_vp_list.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int): Fragment {
                return fragments[position]
            }

            override fun getCount(): Int {
                return fragments.size
            }

            override fun getPageTitle(position: Int): CharSequence? {
                // Any position past 1 gets the replied title.
                return when (position) {
                    0 -> "全部"
                    1 -> "未回复"
                    else -> "已回复"
                }
            }
        }
        // setupWithViewPager removes the tabs added above and creates new ones from getPageTitle,
        // so the adapter's titles are the ones shown.
        complaintAndAdvice_rl_tl_title.setupWithViewPager(complaintAndAdvice_rl_vp_list)
    }

    // Nothing is loaded at activity level.
    override fun initData() {
    }
}

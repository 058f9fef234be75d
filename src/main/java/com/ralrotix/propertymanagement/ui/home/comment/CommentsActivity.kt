/*
 * Hosts three CommentFragment pages in a ViewPager linked to a tab strip, one each for state codes
 * -1, 0 and 1, with a toolbar action that opens AddCommentActivity. Both that action and a click
 * on a list item start a child screen with request code 200, and an OK result on that code makes
 * every page reload from page 1. The fragments list is shared by the pager adapter and that
 * reload, and instantiateItem keeps it pointing at the fragments actually shown.
 */
package com.ralrotix.propertymanagement.ui.home.comment

import android.app.Activity
import android.content.Intent
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.ralrotix.propertymanagement.R
import com.ralrotix.propertymanagement.base.BaseActivity
import kotlinx.android.synthetic.main.activity_comments.*

class CommentsActivity : BaseActivity() {
    override fun initView() {
        initStatusBar()
        setContentView(R.layout.activity_comments)
        initToolBar(comments_top_layout.findViewById(R.id.tb_toolbar))
        comments_top_layout.findViewById<TextView>(R.id.tv_title).text = "意见征集"
        comments_top_layout.findViewById<TextView>(R.id.tv_rightmenu).text = "发起投票"
        comments_top_layout.findViewById<TextView>(R.id.tv_rightmenu).visibility = View.VISIBLE
        comments_rl_tl_title.addTab(comments_rl_tl_title.newTab().setText("全部"))
        comments_rl_tl_title.addTab(comments_rl_tl_title.newTab().setText("进行中"))
        comments_rl_tl_title.addTab(comments_rl_tl_title.newTab().setText("已结束"))
        // Insertion order sets the pager position: 0 is state -1, 1 is state 0, 2 is state 1,
        // matching the titles in getPageTitle.
        fragments.add(CommentFragment.newInstance(-1))
        fragments.add(CommentFragment.newInstance(0))
        fragments.add(CommentFragment.newInstance(1))
        comments_rl_vp_list.adapter = object  : FragmentPagerAdapter(supportFragmentManager){
            override fun getItem(position: Int): Fragment? {
                return fragments.get(position)
            }

            override fun getCount(): Int {
                return fragments.size
            }

            // After a recreation the pager shows the fragments the system restored, not those made
            // above, so the list takes the ones it shows and a reload reaches them.
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                return super.instantiateItem(container, position).also { fragments[position] = it as CommentFragment }
            }

            // Once setupWithViewPager links the tab strip, its tab titles come from here, so this
            // must stay in step with the order of fragments.
            override fun getPageTitle(position: Int): CharSequence? {
                return when(position){
                    0-> "全部"
                    1-> "进行中"
                    else-> "已结束"
                }

            }

        }
        comments_rl_tl_title.setupWithViewPager(comments_rl_vp_list)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Code 200 is shared by AddCommentActivity and the detail screen opened from a list item,
        // so an OK result from either reloads every tab from its first page.
        if(requestCode == 200 && resultCode == Activity.RESULT_OK){
            fragments.forEach {
                it.initFirstData()
            }
        }
    }

    // Filled in initView and updated by instantiateItem; onActivityResult walks it to reload every
    // page.
    val fragments = mutableListOf<CommentFragment>()

    override fun initData() {}

    override fun initEvent() {
        super.initEvent()
        comments_top_layout.findViewById<TextView>(R.id.tv_rightmenu).setOnClickListener {
            // Uses the same request code 200 as the detail screen, so adding a comment also
            // reloads all tabs when the result is OK.
            startActivityForResult(Intent(hostActivity, AddCommentActivity::class.java),200)
        }
    }

}

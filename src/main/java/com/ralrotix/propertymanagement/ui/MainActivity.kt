package com.ralrotix.propertymanagement.ui

import android.app.Activity
import android.content.Intent
import android.support.v4.content.ContextCompat
import android.widget.RadioButton
import android.widget.RadioGroup
import com.ralrotix.propertymanagement.R
import com.ralrotix.propertymanagement.base.BaseActivity
import com.ralrotix.propertymanagement.base.BaseFragment
import com.ralrotix.propertymanagement.bean.event.MainEvent
import com.ralrotix.propertymanagement.ui.home.HomeFragment
import com.ralrotix.propertymanagement.ui.neighborhood.Neighborhood2Fragment
import com.ralrotix.propertymanagement.ui.notice.NoticeFragment
import com.ralrotix.propertymanagement.ui.notice.REQ_NOTICE_DETAILS
import com.ralrotix.propertymanagement.ui.user.UserFragment
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Main screen: four tabs (0 home, 1 notices, 2 neighbourhood, 3 user) in one container, switched
 * by the bottom bar, by HomeFragment through switchTab, by the "index" extra and by MainEvent.
 * A tab's fragment is added the first time it is chosen and afterwards shown/hidden.
 */
class MainActivity : BaseActivity(), OpenFragmentCallback, ChangeVillageCallback {

    private val tabIds = intArrayOf(R.id.main_rb_home, R.id.main_rb_notice, R.id.main_rb_neighborhood, R.id.main_rb_user)

    private val fragments = arrayOfNulls<BaseFragment>(4)

    private var currentIndex = -1

    override fun initView() {
        initStatusBar()
        setContentView(R.layout.activity_main)
        // After a recreation the fragment manager already holds the tabs that were added.
        for (i in fragments.indices) {
            fragments[i] = supportFragmentManager.findFragmentByTag(tag(i)) as BaseFragment?
        }
        (fragments[0] as HomeFragment?)?.setCallback(this)?.setChangeCallback(this)
    }

    override fun initData() {
        switchTab(intent.getIntExtra("index", 0))
    }

    override fun initEvent() {
        super.initEvent()
        for (i in tabIds.indices) {
            findViewById<RadioButton>(tabIds[i]).setOnClickListener { switchTab(i) }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        switchTab(intent?.getIntExtra("index", currentIndex) ?: currentIndex)
    }

    private fun tag(index: Int) = "main_tab_$index"

    private fun createFragment(index: Int): BaseFragment = when (index) {
        0 -> HomeFragment().setCallback(this).setChangeCallback(this)
        1 -> NoticeFragment()
        2 -> Neighborhood2Fragment()
        else -> UserFragment()
    }

    /**
     * Shows tab index and hides the others.
     */
    override fun switchTab(index: Int) {
        if (index == currentIndex) {
            return
        }
        val transaction = supportFragmentManager.beginTransaction()
        for (i in fragments.indices) {
            if (i != index) {
                fragments[i]?.let { transaction.hide(it) }
            }
        }
        val target = fragments[index]
        if (target == null) {
            val created = createFragment(index)
            fragments[index] = created
            transaction.add(R.id.main_fl_container, created, tag(index))
        } else {
            transaction.show(target)
        }
        // Runs now, so a second switch right after this one finds the fragment added.
        transaction.commitNowAllowingStateLoss()
        currentIndex = index
        findViewById<RadioGroup>(R.id.main_rg_tabs).check(tabIds[index])
        for (i in tabIds.indices) {
            val color = if (i == index) R.color.colorPrimary else R.color.color3
            findViewById<RadioButton>(tabIds[i]).setTextColor(ContextCompat.getColor(this, color))
        }
    }

    /**
     * The stored village changed on the home tab: reload the tabs whose data depends on it. Tabs
     * not opened yet load the new village when first shown.
     */
    override fun onChangeVillage() {
        (fragments[1] as NoticeFragment?)?.onRefresh()
        (fragments[2] as Neighborhood2Fragment?)?.onRefresh()
    }

    /**
     * code 0: a neighbourhood push (msg "0" received, msg "2" opened; opened also selects the
     * tab), the feed reloads. code 1: the home tile opened the neighbourhood tab.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMainEvent(event: MainEvent) {
        when (event.code) {
            0 -> {
                if (event.msg == "2") {
                    switchTab(2)
                }
                (fragments[2] as Neighborhood2Fragment?)?.onRefresh()
            }
            1 -> switchTab(2)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // super hands results of fragment-started requests to their fragments.
        super.onActivityResult(requestCode, resultCode, data)
        // NoticeFragment starts the details through this activity; RESULT_OK means the notice
        // was deleted.
        if (requestCode == REQ_NOTICE_DETAILS && resultCode == Activity.RESULT_OK) {
            (fragments[1] as NoticeFragment?)?.onRefresh()
        }
    }

    override fun onBackPressed() {
        // The feed's image viewer closes first.
        val feed = fragments[2] as Neighborhood2Fragment?
        if (currentIndex == 2 && feed != null && feed.onBackPressed()) {
            return
        }
        super.onBackPressed()
    }

    /**
     * Tab fragments are not EventBus subscribers, so the network state is handed on to them.
     */
    override fun showNetError() {
        super.showNetError()
        fragments.forEach { it?.showNetError() }
    }

    override fun restStateLayout() {
        super.restStateLayout()
        fragments.forEach { it?.restStateLayout() }
    }
}

/*
 * Runs a three-step notice publishing flow as fragments stacked in one container. Step 1 is added
 * in initView, and the steps' callbacks secondStep and thirdStep add steps 2 and 3, passing the
 * choices made so far as fragment arguments. currentStep records which step is on top. Toolbar
 * navigation, onBackPressed and onKeyUp all branch on it, so back removes the top fragment and
 * lowers the counter instead of closing the screen; only step 1 closes it. stepPublish2Fragment
 * and stepPublish3Fragment are lateinit and set only when their step is entered, so the hide
 * methods rely on being reached from steps 2 or 3.
 */
package com.ralrotix.propertymanagement.ui.notice

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import com.ralrotix.propertymanagement.R
import com.ralrotix.propertymanagement.base.BaseActivity

/**
 * Implements both step callbacks, so fragments built with this activity can move the flow forward.
 */
class NoticePublishActivity : BaseActivity(), Step1OnNextCallback, Step2OnNextCallback {

    private lateinit var stepPublish1Fragment: NoticePublish1Fragment
    lateinit var stepPublish2Fragment: NoticePublish2Fragment
    lateinit var stepPublish3Fragment: NoticePublish3Fragment

    // 第几步
    private var currentStep = 1

    /**
     * 填充布局
     */
    @SuppressLint("CommitTransaction")
    override fun initView() {
        initStatusBar()
        setContentView(R.layout.activity_notice_publish)

        // 设置标题
        findViewById<View>(R.id.noticePublish_top_layout).findViewById<Toolbar>(R.id.tb_toolbar).let {
            initToolBar(it)
        }
        findViewById<View>(R.id.noticePublish_top_layout).findViewById<TextView>(R.id.tv_title).let {
            it.text = "发布通知公告"
        }

        supportFragmentManager.beginTransaction().let {

            // 通知类型; after a re-creation the fragment manager holds it again under its tag.
            stepPublish1Fragment = supportFragmentManager.findFragmentByTag(NoticePublish1Fragment::class.java.simpleName)
                    as NoticePublish1Fragment? ?: NoticePublish1Fragment(this@NoticePublishActivity)
            // The fragment found by tag is already in the manager, so it is added only when it was
            // newly constructed; adding a fragment twice throws.
            if (!stepPublish1Fragment.isAdded)
                it.add(R.id.noticePublish_container, stepPublish1Fragment, stepPublish1Fragment::class.java.simpleName)

            it.show(stepPublish1Fragment).commit()
        }

    }

    /**
     * 初始化监听
     */
    override fun initEvent() {
        findViewById<View>(R.id.noticePublish_top_layout).findViewById<Toolbar>(R.id.tb_toolbar).let {
            it.setNavigationOnClickListener {
                // Any value other than 1 or 2, in practice 3, removes the third step.
                when (currentStep) {
                    1 -> {
                        finish()
                    }
                    2 -> {
                        hideSecondFragment()
                    }
                    else -> {
                        hideThirdFragment()
                    }
                }
            }
        }
    }

    override fun initData() {

    }

    override fun onBackPressed() {
        when (currentStep) {
            1 -> {
                super.onBackPressed()
            }
            2 -> {
                hideSecondFragment()
            }
            else -> {
                hideThirdFragment()
            }
        }
    }

    /**
     * At step 1 the key goes to the default handling; at steps 2 and 3 it is consumed after
     * removing the top fragment.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            when (currentStep) {
                1 -> {
                    return super.onKeyUp(keyCode, event)
                }
                2 -> {
                    hideSecondFragment()
                    return true
                }
                else -> {
                    hideThirdFragment()
                    return true
                }
            }
        }
        return super.onKeyUp(keyCode, event)
    }

    /**
     * 隐藏第三个fragment
     */
    private fun hideThirdFragment() {
        supportFragmentManager.beginTransaction().let {
            // Step 2 was added over step 1 rather than replacing it and is still in the container,
            // so removing step 3 shows step 2 again.
            it.remove(stepPublish3Fragment).commit()
            // 表示从第三步回到了第二步
            currentStep = 2
        }
    }

    /**
     * 隐藏第二个fragment
     */
    private fun hideSecondFragment() {
        supportFragmentManager.beginTransaction().let {
            // Removing step 2 uncovers step 1, which was added first and never removed.
            it.remove(stepPublish2Fragment).commit()
            // 表示从第二步回到了第一步
            currentStep = 1
        }
    }

    /**
     * 进入第二个fragment
     */
    override fun secondStep(index: Int) {
        supportFragmentManager.beginTransaction().let {
            // A new instance is made on each entry because hideSecondFragment removed the previous
            // one; the chosen index travels as "type".
            stepPublish2Fragment = NoticePublish2Fragment(this@NoticePublishActivity)
            val bundle = Bundle()
            bundle.putInt("type", index)
            stepPublish2Fragment.arguments = bundle
            it.add(R.id.noticePublish_container, stepPublish2Fragment, stepPublish2Fragment::class.java.simpleName)

            it.show(stepPublish2Fragment).commit()
        }

        // 表示进入了第二步
        currentStep = 2
    }

    /**
     * 进入第三个fragment
     */
    override fun thirdStep(index: Int, buildBean: String, unitBean: String, floorBean: String, houseBean: String,
                           person: String) {
        supportFragmentManager.beginTransaction().let {
            // Unlike the first two steps, this fragment is built without the activity.
            stepPublish3Fragment = NoticePublish3Fragment()
            val bundle = Bundle()
            bundle.putInt("type", index)
            // The index decides which strings are kept: with 1, all five are stored; with 2, only
            // buildBean is stored, under "target"; with any other value, only the building and
            // unit are kept. For example, index 2 with buildBean "A" gives type=2 and target="A".
            when (index) {
                1 -> {
                    bundle.putString("buildBean", buildBean)
                    bundle.putString("unitBean", unitBean)
                    bundle.putString("floorBean", floorBean)
                    bundle.putString("houseBean", houseBean)
                    bundle.putString("person", person)
                }
                2 -> {
                    bundle.putString("target", buildBean)
                }
                else -> {
                    bundle.putString("buildBean", buildBean)
                    bundle.putString("unitBean", unitBean)
                }
            }
            stepPublish3Fragment.arguments = bundle
            // Added on top of steps 1 and 2, which both stay in the container underneath.
            it.add(R.id.noticePublish_container, stepPublish3Fragment, stepPublish3Fragment::class.java.simpleName)

            it.show(stepPublish3Fragment).commit()
        }

        // 表示进入了第三步
        currentStep = 3
    }
}

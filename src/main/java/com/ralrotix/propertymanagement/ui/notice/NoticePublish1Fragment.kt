/*
 * Runs the first step of publishing a notice: three option rows act as a single-choice group
 * through their selected state, and Next passes the chosen index (0 unit, 1 personal, 2 affiche)
 * to secondStep. The callback comes from the constructor, or from the host activity when the
 * fragment is re-created.
 */
package com.ralrotix.propertymanagement.ui.notice

import android.annotation.SuppressLint
import android.os.Bundle
import android.widget.RelativeLayout

import com.ralrotix.propertymanagement.R
import com.ralrotix.propertymanagement.base.BaseFragment

import kotlinx.android.synthetic.main.fragment_notice_publish1.*

@SuppressLint("ValidFragment")
class NoticePublish1Fragment @SuppressLint("ValidFragment") constructor(private val step1Callback: Step1OnNextCallback? = null) : BaseFragment() {

    // The system re-creates the fragment without arguments; the host activity is then the callback.
    val callback get() = step1Callback ?: activity as Step1OnNextCallback

    // Index of the selected row, starting at 0 to match the row preselected in initPage; last is
    // the row to deselect on the next change.
    private var current: Int = 0
    private var last: Int = 0
    // Order of insertion defines the indexes used by current and last.
    private val views: MutableList<RelativeLayout> = mutableListOf()

    override fun initPage(savedInstanceState: Bundle?) {
        views.add(step1_layout_unit.apply { isSelected = true })
        views.add(step1_layout_personal)
        views.add(step1_layout_affiche)
    }

    override fun initEvent() {
        step1_layout_unit.setOnClickListener {
            // Tapping the row that is already selected changes nothing, so it never deselects
            // itself.
            if (current != 0) {
                current = 0
                step1_layout_unit.isSelected = true
                views[last].isSelected = false
            }
            last = 0
        }

        step1_layout_personal.setOnClickListener {
            if (current != 1) {
                current = 1
                step1_layout_personal.isSelected = true
                views[last].isSelected = false
            }
            last = 1
        }

        step1_layout_affiche.setOnClickListener {
            if (current != 2) {
                current = 2
                step1_layout_affiche.isSelected = true
                views[last].isSelected = false
            }
            last = 2
        }

        noticePublish_step1_btn_next.setOnClickListener {
            // Sends only the index; nothing else from this step is passed on.
            callback.secondStep(current)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_notice_publish1
    }
}

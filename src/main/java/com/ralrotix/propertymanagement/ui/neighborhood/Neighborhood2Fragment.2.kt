package com.ralrotix.propertymanagement.ui.neighborhood

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.ralrotix.propertymanagement.R
import com.ralrotix.propertymanagement.base.BaseFragment
import com.ralrotix.propertymanagement.ui.neighborhood.interfaces.OnStartSwipeRefreshListener

import org.jetbrains.anko.support.v4.find

private const val REQ_PUBLISH = 300
/**
 * 提供商、租客 通用的 邻里界面的 基础Fragment
 */
open class Neighborhood2Fragment : BaseFragment() {

    /**
     * Subclasses override this to supply a different layout resource id.
     */
    open fun getLayoutId(): Int {
        return R.layout.fragment_neighborhood2
    }

    override fun initView() {
        // Title and menu views are looked up inside this top layout, not across the whole fragment
        // view.
        val layout = find<View>(R.id.neighborhood2_top_layout)
        layout.findViewById<ImageView>(R.id.iv_info).setOnClickListener { }
        val tvTitle=layout.findViewById<TextView>(R.id.tv_title)
        tvTitle.text="邻里界面"
        layout.findViewById<TextView>(R.id.tv_rightmenu).setOnClickListener { }
    }

    /**
     * Wraps a lambda as an OnStartSwipeRefreshListener. The lambda's return value is discarded,
     * and as an inner class it holds a reference to the fragment.
     */
    open inner class OnStartRefreshAdapter(private val function:()->Any): OnStartSwipeRefreshListener{
        override fun onStartRefresh() {
            function.invoke()
        }

    }

    open fun keyBoardCancel() {

    }

    override fun initData() {}

    fun error(){
    }

}

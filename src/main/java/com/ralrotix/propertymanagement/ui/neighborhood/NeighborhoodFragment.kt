package com.ralrotix.propertymanagement.ui.neighborhood

import com.ralrotix.propertymanagement.R
import com.ralrotix.propertymanagement.base.BaseFragment
import com.ralrotix.propertymanagement.ui.neighborhood.interfaces.OnStartSwipeRefreshListener

private const val REQ_PUBLISH = 300
/**
 * 提供商、租客 通用的 邻里界面的 基础Fragment
 */
open class NeighborhoodFragment : BaseFragment() {


    /**
     * Subclasses override this to supply a different layout resource id.
     */
    open fun getLayoutId(): Int {
        return R.layout.fragment_neighborhood_layout
    }

    override fun initView() {
    }

    /**
     * As an inner class each instance keeps a reference to the enclosing fragment. Whatever the
     * lambda returns is ignored.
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

package com.ralrotix.propertymanagement.base

import android.os.Bundle

/**
 * Fragment that loads its data only when it is first shown: either as the current page of a
 * ViewPager (setUserVisibleHint) or as the shown tab of a show/hide host (onHiddenChanged).
 * onFragmentFirstVisible runs once per instance, after the view is set up.
 */
abstract class BaseLazyFragment : BaseFragment() {

    private var isViewReady = false

    private var isFirstVisible = true

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // initPage, initData and initEvent run in the super call, so the views are ready after it.
        super.onActivityCreated(savedInstanceState)
        isViewReady = true
        if (userVisibleHint && !isHidden) {
            dispatchFirstVisible()
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser && isViewReady && !isHidden) {
            dispatchFirstVisible()
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden && isViewReady && userVisibleHint) {
            dispatchFirstVisible()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        isViewReady = false
    }

    private fun dispatchFirstVisible() {
        if (isFirstVisible) {
            isFirstVisible = false
            onFragmentFirstVisible()
        }
    }

    /**
     * Called the first time the fragment is visible. Hosts also call it to reload, so it only
     * loads and keeps no "first" state itself.
     */
    open fun onFragmentFirstVisible() {
        initFirstData()
    }

    /**
     * Loads the first page. Hosts call it to reload.
     */
    open fun initFirstData() {
    }
}

/*
 * Wraps an inner RecyclerView adapter and adds two optional extras: one full-row empty or error
 * view shown in place of the list when the inner adapter has no items, and a load-more footer row
 * after the inner items. getItemCount, getItemViewType, onCreateViewHolder and onBindViewHolder
 * each check isEmpty first, then isShowLoadMore, and pass every other position to the inner
 * adapter unchanged. The setters only store views, layout ids and the error flag and do not
 * notify, so changes appear only after the RecyclerView is refreshed. Grid and staggered layouts
 * are made to give the empty row and the footer the full width.
 */
package com.ralrotix.propertymanagement.ui.adapter

import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.view.View
import android.view.ViewGroup

import com.zhy.adapter.recyclerview.base.ViewHolder
import com.zhy.adapter.recyclerview.utils.WrapperUtils

//特殊布局itemViewType
private const val ITEM_TYPE_EMPTY = Integer.MAX_VALUE - 1
private const val ITEM_TYPE_ERROR = Integer.MAX_VALUE - 3
/**
 * The markers sit at the top of the Int range. The inner adapter's own view types must not use
 * these values.
 */
private const val ITEM_TYPE_LOAD_MORE = Integer.MAX_VALUE - 2

/**
 * Description: <自定义加载更多的RecyclerView 的Adapter包装类><br>
 */
class CustomWrapper(val mInnerAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Each layout id is used only when the matching View field is null, and 0 means not set.
     */
    private var mErrorLayoutId = 0
    private var mEmptyLayoutId = 0
    private var mErrorView: View? = null
    private var mEmptyView: View? = null

    // 错误状态
    private var isError: Boolean = false

    //加载更多回调
    private var mOnLoadMoreListener: OnLoadMoreListener? = null

    private var mLoadMoreLayoutId: Int = 0
    private var mLoadMoreView: View? = null

    private fun hasLoadMore(): Boolean {
        return mLoadMoreView != null || mLoadMoreLayoutId != 0
    }

    /**
     * Every position at or past the inner count is the footer: with 5 inner items and a footer,
     * getItemCount is 6 and only position 5 returns true.
     */
    private fun isShowLoadMore(position: Int): Boolean {
        return hasLoadMore() && position >= mInnerAdapter.getItemCount()
    }

    /**
     * Counting as empty needs both an empty view or layout and an inner count of zero, so an error
     * view alone never makes the list empty.
     */
    private fun isEmpty(): Boolean {
        return (mEmptyView != null || mEmptyLayoutId != 0) && mInnerAdapter.itemCount == 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // While empty, the error or empty view is built whatever viewType is passed, and isError
        // chooses between them.
        if (isEmpty()) {
            if (isError) {
                return if (mErrorView != null) {
                    ViewHolder.createViewHolder(parent.context, mErrorView!!)
                } else {
                    ViewHolder.createViewHolder(parent.context, parent, mErrorLayoutId)
                }
            } else {
                return if (mEmptyView != null) {
                    ViewHolder.createViewHolder(parent.context, mEmptyView!!)
                } else {
                    ViewHolder.createViewHolder(parent.context, parent, mEmptyLayoutId)
                }
            }
        }
        if (viewType == ITEM_TYPE_LOAD_MORE) {
            return if (mLoadMoreView != null) {
                ViewHolder.createViewHolder(parent.context, mLoadMoreView!!)
            } else {
                ViewHolder.createViewHolder(parent.context, parent, mLoadMoreLayoutId)
            }
        }

        return mInnerAdapter.onCreateViewHolder(parent, viewType)
    }

    /**
     * Empty gives exactly 1 row; otherwise it is the inner count plus one if a footer is set, so 0
     * inner items with a footer but no empty view gives 1 row, the footer alone.
     */
    override fun getItemCount(): Int {
        return if (isEmpty()) {
            1
        } else mInnerAdapter.itemCount + if (hasLoadMore()) 1 else 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (isEmpty()) {
            return
        }
        // A footer at position 0 means the inner list is empty with no empty view, and then no
        // load is requested; otherwise the listener fires each time the footer row is bound.
        if (isShowLoadMore(position)) {
            // load more的回调
            if (mOnLoadMoreListener == null || position == 0) {
                return
            }
            if (mOnLoadMoreListener != null) {
                mOnLoadMoreListener!!.onLoadMoreRequested()
            }
            return
        }
        mInnerAdapter.onBindViewHolder(holder, position)
    }

    override fun getItemViewType(position: Int): Int {
        if (isEmpty()) {
            // The error row has its own type, or RecyclerView would rebind the empty row's holder.
            return if (isError) ITEM_TYPE_ERROR else ITEM_TYPE_EMPTY
        }
        return if (isShowLoadMore(position)) {
            ITEM_TYPE_LOAD_MORE
        } else mInnerAdapter.getItemViewType(position)
    }

    /**
     * The grid's span lookup is replaced so the empty row and the footer take spanCount columns,
     * while other positions keep the previous lookup's size, or 1 when there was none.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        WrapperUtils.onAttachedToRecyclerView(mInnerAdapter, recyclerView, object : WrapperUtils.SpanSizeCallback {
            override fun getSpanSize(manager: GridLayoutManager, oldLookup: GridLayoutManager.SpanSizeLookup?, position: Int): Int {
                if (isEmpty()) {
                    return manager.spanCount
                }
                if (isShowLoadMore(position)) {
                    return manager.spanCount
                }
                oldLookup?.let {
                    return it.getSpanSize(position)
                } ?: run {
                    return 1
                }
            }
        })
    }

    /**
     * The inner adapter is told first; then, for staggered grids, the empty row and the footer are
     * marked full span.
     */
    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        mInnerAdapter.onViewAttachedToWindow(holder)
        if (isEmpty()) {
            WrapperUtils.setFullSpan(holder)
        }
        if (isShowLoadMore(holder.layoutPosition)) {
            setFullSpan(holder)
        }
    }

    private fun setFullSpan(holder: RecyclerView.ViewHolder) {
        val layoutParams = holder.itemView.layoutParams
        if (layoutParams != null
                && layoutParams is StaggeredGridLayoutManager.LayoutParams) {
            layoutParams.isFullSpan = true
        }
    }

    /**
     * A null listener is ignored and keeps the previous one; returns this for chaining.
     */
    fun setOnLoadMoreListener(loadMoreListener: OnLoadMoreListener?): CustomWrapper {
        loadMoreListener?.let {
            mOnLoadMoreListener = loadMoreListener
        }
        return this
    }

    fun setLoadMoreView(loadMoreView: View): CustomWrapper {
        mLoadMoreView = loadMoreView
        return this
    }

    fun setLoadMoreView(layoutId: Int): CustomWrapper {
        mLoadMoreLayoutId = layoutId
        return this
    }

    fun setEmptyView(emptyView: View){
        mEmptyView = emptyView
    }

    fun setEmptyView(layoutId: Int) {
        mEmptyLayoutId = layoutId
    }

    fun setErrorView(errorView: View){
        mErrorView = errorView
    }

    fun setErrorView(layoutId: Int) {
        mErrorLayoutId = layoutId
    }

    /**
     * Has an effect only while the list is empty, since the error view replaces the empty view and
     * nothing else.
     */
    fun setErrorState(state: Boolean) {
        isError = state
    }

}

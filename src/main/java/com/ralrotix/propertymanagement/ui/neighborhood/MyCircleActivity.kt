/*
 * Shows the signed-in user's own neighborhood circle posts as a paged list and handles comments,
 * likes and deletions on them. initData starts asyncMakeData(1), which sends the stored access
 * token, page and village id to CloudDao; DataCenter turns the returned content into
 * FriendCircleBean items that are collected in data and handed to FriendCircleAdapter. The adapter
 * sits inside CustomWrapper, which owns the load-more, error and empty views, so every refresh
 * goes through mCustomWrapper.notifyDataSetChanged(). User actions in the list come back through
 * the DefaultCallback methods. Each of those sends a CloudDao request and changes the adapter at
 * the given position only when the body's message is "SUCCESS". The lazy view fields read the
 * synthetic layout, so they must not be touched until initView has called setContentView.
 */
package com.ralrotix.propertymanagement.ui.neighborhood

import android.content.Context
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView

import ch.ielse.view.imagewatcher.ImageWatcher
import ch.ielse.view.imagewatcher.ImageWatcher.Loader
import ch.ielse.view.imagewatcher.ImageWatcher.OnPictureLongPressListener

import com.afollestad.materialdialogs.DialogAction
import com.bumptech.glide.Glide
import com.haoge.easyandroid.easy.EasyLog
import com.haoge.easyandroid.easy.EasySharedPreferences
import com.haoge.easyandroid.easy.EasyToast
import com.ralrotix.propertymanagement.R
import com.ralrotix.propertymanagement.api.CloudDao
import com.ralrotix.propertymanagement.base.BaseActivity
import com.ralrotix.propertymanagement.base.BaseCallback
import com.ralrotix.propertymanagement.base.BaseResult
import com.ralrotix.propertymanagement.bean.PageData
import com.ralrotix.propertymanagement.bean.UserBean
import com.ralrotix.propertymanagement.bean.VillageBean
import com.ralrotix.propertymanagement.ui.adapter.CustomWrapper
import com.ralrotix.propertymanagement.ui.adapter.OnLoadMoreListener
import com.ralrotix.propertymanagement.ui.neighborhood.adapter.FriendCircleAdapter
import com.ralrotix.propertymanagement.ui.neighborhood.beans.CircleComment
import com.ralrotix.propertymanagement.ui.neighborhood.beans.CommentBean
import com.ralrotix.propertymanagement.ui.neighborhood.beans.FriendCircleBean
import com.ralrotix.propertymanagement.ui.neighborhood.beans.ResultFriendCircle
import com.ralrotix.propertymanagement.ui.neighborhood.interfaces.DefaultCallback
import com.ralrotix.propertymanagement.ui.neighborhood.interfaces.OnStartSwipeRefreshListener
import com.ralrotix.propertymanagement.ui.neighborhood.interfaces.PanelViewCallback
import com.ralrotix.propertymanagement.ui.neighborhood.others.DataCenter
import com.ralrotix.propertymanagement.ui.neighborhood.others.FriendsCircleAdapterDivideLine
import com.ralrotix.propertymanagement.ui.neighborhood.others.GlideSimpleTarget
import com.ralrotix.propertymanagement.ui.neighborhood.utils.Utils
import com.ralrotix.propertymanagement.ui.neighborhood.widgets.EmojiPanelView

import io.reactivex.disposables.Disposable

import kotlinx.android.synthetic.main.activity_my_circle.*

import retrofit2.Call
import retrofit2.Response

/**
 * Implements pull-to-refresh, ImageWatcher's loader and long-press hooks, the adapter's
 * DefaultCallback and the emoji panel's PanelViewCallback, so list, viewer and panel events all
 * land in this one screen.
 */
class MyCircleActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener,
        OnPictureLongPressListener, Loader, DefaultCallback, PanelViewCallback {

    /**
     * These lazy views are resolved on first use from the layout set in initView, and they are
     * stored once resolved; reading one before setContentView would fail, because the property
     * type is non-null.
     */
    private val mSwipeRefreshLayout: SwipeRefreshLayout by lazy { swpie_refresh_layout }

    private val recyclerView: RecyclerView by lazy { recycler_view }

    private val mImageWatcher: ImageWatcher by lazy { image_watcher }

    private val mEmojiPanelView: EmojiPanelView by lazy { emoji_panel_view }

    private lateinit var mFriendCircleAdapter: FriendCircleAdapter

    private lateinit var mCustomWrapper: CustomWrapper

    private var mDisposable: Disposable? = null

    /**
     * Posts gathered across every page loaded so far. Page 1 replaces the list and later pages
     * append to it. deleteCircle removes from it by the same index it passes to the adapter.
     */
    private val data: MutableList<FriendCircleBean> = mutableListOf()

    /**
     * Paging data from the last successful response. Its nextPage drives load-more; before the
     * first response arrives, load-more falls back to page 1.
     */
    private var pageData: PageData<ResultFriendCircle>? = null

    /**
     * Pull-to-refresh always starts again from the first page.
     */
    override fun onRefresh() {
        asyncMakeData(1)
    }

    /**
     * ImageWatcher asks for each picture through this method: Glide loads the url as a bitmap, and
     * GlideSimpleTarget passes the result or the failure on to lc. A null context throws here.
     */
    override fun load(context: Context?, url: String?, lc: ImageWatcher.LoadCallback?) {
        Glide.with(context!!)
                .asBitmap()
                .load(url)
                .into(GlideSimpleTarget(lc))
    }


    override fun initView() {
        initStatusBar()
        // Pan mode keeps the layout size fixed when the keyboard opens for the comment panel; it
        // is set before the content view is attached.
        window.
                setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        // Must come before any of the lazy views below is first read.
        setContentView(R.layout.activity_my_circle)
        mEmojiPanelView.initEmojiPanel(DataCenter.emojiDataSources)
        mEmojiPanelView.setCallback(this@MyCircleActivity)


        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.addItemDecoration(FriendsCircleAdapterDivideLine())
        // The adapter gets the RecyclerView and the image viewer so that tapping a picture can
        // open it full screen.
        mFriendCircleAdapter = FriendCircleAdapter(this, recyclerView, mImageWatcher)
        mFriendCircleAdapter.defaultCallback = this
        mFriendCircleAdapter.setShowTranslate(false)
        mFriendCircleAdapter.setShowAdmin(false)
        // The RecyclerView is given the wrapper, not the adapter itself, so the footer and error
        // or empty states are drawn around the adapter's items.
        mCustomWrapper = CustomWrapper(mFriendCircleAdapter)
        mCustomWrapper.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMoreRequested() {
                // For example, after a response with page 2 and nextPage 3, reaching the end of
                // the list asks for page 3.
                asyncMakeData(pageData?.nextPage ?: 1)
            }
        })
        mCustomWrapper.setErrorView(R.layout.layout_network_error)
        mCustomWrapper.setEmptyView(R.layout.empty_layout)
        mCustomWrapper.setLoadMoreView(R.layout.default_loading)
        recyclerView.adapter = mCustomWrapper

        // The status bar height is passed in so that the viewer lays its pictures out below a
        // translucent status bar.
        mImageWatcher.setTranslucentStatus(Utils.calcStatusBarHeight(this@MyCircleActivity))
        mImageWatcher.setErrorImageRes(R.mipmap.error_picture)
        mImageWatcher.setLoader(this@MyCircleActivity)

        initToolBar(myCircle_top_layout.findViewById(R.id.tb_toolbar))
        myCircle_top_layout.findViewById<TextView>(R.id.tv_title).text = "我的邻里"
    }

    override fun initData() {
        // Shows the refresh spinner, and its start callback loads the first page, so the list
        // opens with a visible load.
        Utils.showSwipeRefreshLayout(mSwipeRefreshLayout, object : OnStartSwipeRefreshListener {
            override fun onStartRefresh() {
                asyncMakeData(1)
            }
        })
    }

    override fun initEvent() {
        super.initEvent()
        mSwipeRefreshLayout.setOnRefreshListener(this)
        // Glide requests are paused while the list is dragged or flinging and resumed once it is
        // idle, so image loads wait until scrolling stops.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    Glide.with(this@MyCircleActivity).resumeRequests()
                } else {
                    Glide.with(this@MyCircleActivity).pauseRequests()
                }
            }
        })
        mImageWatcher.setOnPictureLongPressListener(this)
    }

    /**
     * 获取朋友圈数据
     *
     * @param page 页码
     */
    private fun asyncMakeData(page:Int) {
        // The token and village id are read from EasySharedPreferences on every call, and the page
        // number is sent as a string.
        CloudDao.queryMyFriendNews(EasySharedPreferences.load(UserBean::class.java).access_token,page.toString(),
                EasySharedPreferences.load(VillageBean::class.java).villageId.toString(),object :BaseCallback<BaseResult<PageData<ResultFriendCircle>>>(){
            override fun onSuccess(call: Call<BaseResult<PageData<ResultFriendCircle>>>?, response: Response<BaseResult<PageData<ResultFriendCircle>>>?) {
                // Only HTTP 200 whose body message is "SUCCESS" counts as a good load. Any other
                // message shows the server's error text and sets the error state.
                if (response != null && response.code()==200){
                    if (response.body().message =="SUCCESS"){
                        // A load that works clears the error state an earlier failure set.
                        mCustomWrapper.setErrorState(false)
                        //PageData<T>：nextPage下一页的page,page是当前页，totalPage是分页总页数
                        pageData = response.body().data
                        val content = response.body().data?.content
                        content?.let {
                            // A page-1 result, whether from first load or refresh, throws away
                            // every post collected before it.
                            if (page == 1){
                                data.clear()
                                // Paging restarts, also after the last page turned it off.
                                mCustomWrapper.setLoadMoreView(R.layout.default_loading)
                            }
                            data += DataCenter.makeFriendCircleBeans(this@MyCircleActivity, content)
                            // On the last page, for example page 3 of totalPage 3, the load-more
                            // view is set to 0 in place of a layout, which turns load-more off
                            // until the next page-1 load.
                            if (pageData?.page == pageData?.totalPage){
                                mCustomWrapper.setLoadMoreView(0)
                            }
                            mFriendCircleAdapter.setFriendCircleBeans(data)
                        }
                        // A successful response with no content clears the collected posts.
                        if (content == null){
                            data.clear()
                        }
                        mCustomWrapper.notifyDataSetChanged()
                    }else{
                        toastMessage(response.body().error)
                        //加载失败后需要设置ErrorState为true
                        mCustomWrapper.setErrorState(true)
                        mCustomWrapper.notifyDataSetChanged()
                    }
                    // The spinner is hidden after both outcomes of a 200 response.
                    Utils.hideSwipeRefreshLayout(mSwipeRefreshLayout)
                } else {
                    // Any other status ends the refresh as a network failure does.
                    Utils.hideSwipeRefreshLayout(mSwipeRefreshLayout)
                    mCustomWrapper.setErrorState(true)
                    mCustomWrapper.notifyDataSetChanged()
                }
            }

            // A transport failure leaves data as it was but switches the wrapper into its error
            // state.
            override fun onFail(call: Call<BaseResult<PageData<ResultFriendCircle>>>?, t: Throwable?) {
                EasyLog.DEFAULT.e("queryFriendNews——onFail: ${t?.message}")
                Utils.hideSwipeRefreshLayout(mSwipeRefreshLayout)
                mCustomWrapper.setErrorState(true)
                mCustomWrapper.notifyDataSetChanged()
            }

            // When BaseCallback asks for a repeat, the same page is requested again.
            override fun onReQuest() {
                asyncMakeData(page)
            }

            override fun exitLogin() {
                exit()
            }

        })
    }


    override fun onDestroy() {
        super.onDestroy()
        mDisposable?.let {
            if (!(mDisposable!!.isDisposed)) {
                mDisposable!!.dispose()
            }
        }
    }

    override fun onPictureLongPress(v: ImageView?, url: String?, pos: Int) {
    }

    override fun onHideIntput() {
        try {
            window.currentFocus?.let {
                (getSystemService(Context.INPUT_METHOD_SERVICE)
                        as InputMethodManager).hideSoftInputFromWindow(it.windowToken, 0)
            }
        } catch (e: Exception) {
        }
    }

    /**
     * The adapter reports position first; praiseChange takes the uuid first.
     */
    override fun onPraiseCallback(position: Int, uuid: String) {
        praiseChange(uuid, position)
    }

    /**
     * Opens the emoji panel on this comment target. Sending from the panel later comes back
     * through onComment.
     */
    override fun onPublishComment(comment: CircleComment) {
        mEmojiPanelView.showEmojiPanel(comment)
    }

    override fun onCommentCallback(comment: CircleComment) {
        onComment(comment)
    }

    /**
     * The comment is deleted only when the dialog's positive button is pressed; any other button
     * does nothing.
     */
    override fun onDeleteCommentCallback(position: Int, uuid: String, commUuid: String) {
        showCancelDialog("温馨提示", "确定要删除该条评论？"
        ) { _, which ->
            if (which == DialogAction.POSITIVE) {
                deleteComment(position, uuid, commUuid)
            }
        }
    }

    override fun onDeleteClick(position: Int, uuid: String) {
        deleteCircleConfirm(position, uuid)
    }

    /**
     * 发表评论
     *
     * @param comment 评论的对象
     */
    override fun onComment(comment: CircleComment) {
        CloudDao.issueComments(EasySharedPreferences.load(UserBean::class.java).access_token,comment,
                object :BaseCallback<BaseResult<ResultFriendCircle.CommentListBean>>(){
                    override fun onSuccess(call: Call<BaseResult<ResultFriendCircle.CommentListBean>>?, response: Response<BaseResult<ResultFriendCircle.CommentListBean>>?) {
                        if (response != null && response.code() == 200){
                            if (response.body().message == "SUCCESS"){
                                val commentListBean  = response.body().data
                                commentListBean?.let {
                                    val commentBean = CommentBean()
                                    DataCenter.getResultComment(this@MyCircleActivity,commentBean,it)
                                    mFriendCircleAdapter.setFriendCircleBeanComment(comment.position, commentBean)
                                    mCustomWrapper.notifyDataSetChanged()
                                }
                            }else{
                                EasyToast.DEFAULT.show(response.body().error)
                            }
                        }
                    }

                    override fun onFail(call: Call<BaseResult<ResultFriendCircle.CommentListBean>>?, t: Throwable?) {
                        EasyLog.DEFAULT.e("issueComments——onFail：${t?.message}")
                    }

                    override fun onReQuest() {
                        onComment(comment)
                    }

                    override fun exitLogin() {
                        exit()
                    }
                })
    }

    /**
     * 删除评论
     * @param position 项目位置
     */
    private fun deleteComment(position: Int, uuid: String, comUuid: String) {
        // On success the server returns the post's remaining comments. They are converted and
        // replace the comment list of the post at position.
        CloudDao.deleteComment(EasySharedPreferences.load(UserBean::class.java).access_token,uuid,comUuid,
                object :BaseCallback<BaseResult<*>>(){
                    override fun onSuccess(call: Call<BaseResult<*>>?, response: Response<BaseResult<*>>?) {
                        if (response != null && response.code() == 200){
                            if (response.body().message == "SUCCESS"){
                               val listBeans = (response.body().data)
                                listBeans?.let {
                                    val commentBeans = getCommentBeans(listBeans as List<ResultFriendCircle.CommentListBean>)
                                    mFriendCircleAdapter.setFriendCircleBeanComment(position,commentBeans)
                                }
                            }else{
                                toastMessage(response.body().error)
                            }
                        }
                    }

                    override fun onFail(call: Call<BaseResult<*>>?, t: Throwable?) {
                        EasyLog.DEFAULT.e("deleteComment——onFail:${t?.message}")
                    }

                    override fun onReQuest() {
                        deleteComment(position, uuid, comUuid)
                    }

                    override fun exitLogin() {
                        exit()
                    }
                })
    }

    /**
     * Turns each server comment into a new CommentBean through DataCenter and keeps the same
     * order. An empty input gives an empty list, and the result is a read-only copy.
     */
    private fun getCommentBeans(list: List<ResultFriendCircle.CommentListBean>): List<CommentBean> {
        val commentBeans = mutableListOf<CommentBean>()
        list.forEach {
            val commentBean = CommentBean()
            DataCenter.getResultComment(this,commentBean,it)
            commentBeans += commentBean
        }
        return commentBeans.toList()
    }


    /**
     * 删除确认
     */
    private fun deleteCircleConfirm(position: Int, uuid: String) {
        // The post is deleted only when the positive button is pressed.
        showCancelDialog("温馨提示", "确定要删除该条心情？"
        ) { _, which ->
            if (which == DialogAction.POSITIVE) {
                deleteCircle(position, uuid)
            }
        }

    }

    /**
     * 删除发表的心情
     *
     * @param index 朋友圈数据索引
     * @param uuid  朋友圈的ID
     */
    private fun deleteCircle(index: Int, uuid: String) {
        // On success the post is removed from data and from the adapter at the same index, so that
        // index must still point to the post named by uuid when the response arrives.
        CloudDao.deleteCircle(EasySharedPreferences.load(UserBean::class.java).access_token,uuid,
                object :BaseCallback<BaseResult<Any>>(){
                    override fun onSuccess(call: Call<BaseResult<Any>>?, response: Response<BaseResult<Any>>?) {
                        if (response != null && response.code() == 200){
                            if (response.body().message == "SUCCESS"){
                                data.removeAt(index)
                                mFriendCircleAdapter.onDeleteCircle(index)
                                mCustomWrapper.notifyDataSetChanged()
                            }else{
                                toastMessage(response.body().error)
                            }
                        }
                    }

                    override fun onFail(call: Call<BaseResult<Any>>?, t: Throwable?) {
                        EasyLog.DEFAULT.e("deleteCircle——onFail:${t?.message}")
                    }

                    override fun onReQuest() {
                        deleteCircle(index, uuid)
                    }

                    override fun exitLogin() {
                        exit()
                    }

                })
    }


    /**
     * 修改朋友圈点赞信息 点赞/取消点赞
     *
     * @param itemUid  朋友圈动态的uuid
     * @param position 朋友圈动态在adapter的位置
     */
    private fun praiseChange(itemUid: String, position: Int) {
        // The same call both likes and unlikes the post. The adapter's like state at position
        // changes only after the server confirms with "SUCCESS".
        CloudDao.praiseChange(EasySharedPreferences.load(UserBean::class.java).access_token,itemUid,
                object :BaseCallback<BaseResult<Any>>(){
                    override fun onSuccess(call: Call<BaseResult<Any>>?, response: Response<BaseResult<Any>>?) {
                        if (response != null && response.code() == 200){
                            if ("SUCCESS" == response.body().message){
                                mFriendCircleAdapter.setPraise(position)
                                mCustomWrapper.notifyDataSetChanged()
                            }else{
                                EasyToast.DEFAULT.show(response.body().error)
                            }
                        }
                    }

                    override fun onFail(call: Call<BaseResult<Any>>?, t: Throwable?) {
                        EasyLog.DEFAULT.e("praiseChange——onFail ${t!!.message}")
                    }

                    override fun onReQuest() {
                        praiseChange(itemUid, position)
                    }

                    override fun exitLogin() {
                    }
                })
    }

}

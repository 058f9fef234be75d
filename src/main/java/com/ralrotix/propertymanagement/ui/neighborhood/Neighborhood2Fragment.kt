/*
 * Shows a paged feed of neighbourhood posts for the saved village, with comments, likes, deletes
 * and a full-screen picture viewer. asyncMakeData fetches one page through CloudDao, merges it
 * into the shared `data` list and hands that list to FriendCircleAdapter. The adapter sits inside
 * CustomWrapper, which the RecyclerView actually shows and which adds the error, empty and
 * load-more views. Actions on a row come back through AdditionCallback, go to a CloudDao call, and
 * on success change that row in the adapter before the wrapper is notified. initPage must run
 * before any load, because the adapter and wrapper fields are lateinit and are first set there.
 */
package com.ralrotix.propertymanagement.ui.neighborhood

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView

import ch.ielse.view.imagewatcher.ImageWatcher

import com.afollestad.materialdialogs.DialogAction
import com.bumptech.glide.Glide
import com.haoge.easyandroid.easy.EasyLog
import com.haoge.easyandroid.easy.EasySharedPreferences
import com.haoge.easyandroid.easy.EasyToast
import com.ralrotix.propertymanagement.R
import com.ralrotix.propertymanagement.api.CloudDao
import com.ralrotix.propertymanagement.base.BaseCallback
import com.ralrotix.propertymanagement.base.BaseLazyFragment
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
import com.ralrotix.propertymanagement.ui.neighborhood.interfaces.AdditionCallback
import com.ralrotix.propertymanagement.ui.neighborhood.interfaces.PanelViewCallback
import com.ralrotix.propertymanagement.ui.neighborhood.others.DataCenter
import com.ralrotix.propertymanagement.ui.neighborhood.others.FriendsCircleAdapterDivideLine
import com.ralrotix.propertymanagement.ui.neighborhood.others.GlideSimpleTarget
import com.ralrotix.propertymanagement.ui.neighborhood.utils.Utils

import kotlinx.android.synthetic.main.fragment_neighborhood.*
import kotlinx.android.synthetic.main.fragment_neighborhood.view.*

import retrofit2.Call
import retrofit2.Response

import android.widget.TextView
import com.ralrotix.propertymanagement.base.BaseFragment
import com.ralrotix.propertymanagement.ui.neighborhood.interfaces.OnStartSwipeRefreshListener
import org.jetbrains.anko.support.v4.find

/**
 * Request code that the publish button passes to startActivityForResult, and that onActivityResult
 * matches to reload the feed.
 */
private const val REQ_PUBLISH = 300
/**
 * The fragment is its own listener for several things, so initEvent and initPage register `this`
 * with each of them: pull-to-refresh, the ImageWatcher long-press and loader hooks, the adapter's
 * row actions and the emoji panel callback.
 */
class Neighborhood2Fragment : BaseLazyFragment(), SwipeRefreshLayout.OnRefreshListener,
    ImageWatcher.OnPictureLongPressListener, ImageWatcher.Loader, AdditionCallback, PanelViewCallback {

    /**
     * Every list notification goes through the wrapper rather than the inner adapter, so its extra
     * error, empty and footer views stay in step with the rows.
     */
    private lateinit var mCustomWrapper: CustomWrapper
    private lateinit var mFriendCircleAdapter: FriendCircleAdapter
    /**
     * Posts from every page loaded so far, in display order. Deletes remove entries here by the
     * same position they remove from the adapter, so the two lists must keep the same order.
     */
    private val data: MutableList<FriendCircleBean> = mutableListOf()
    /**
     * Paging data from the last good load. It stays null until the first success and is reset by
     * pull-to-refresh, and load-more reads nextPage from it.
     */
    private var pageData: PageData<ResultFriendCircle>? = null



    override fun getLayoutId(): Int {
        return R.layout.fragment_neighborhood
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // REQ_PUBLISH opens PublishActivity below. The feed reloads from page 1 only when
            // publishing returned RESULT_OK.
            REQ_PUBLISH -> if (resultCode == Activity.RESULT_OK) {
                asyncMakeData(1)
            }
        }
    }


    override fun initEvent() {

        // The fragment itself handles pull-to-refresh, in onRefresh.
        neighborhood_refresh_layout.setOnRefreshListener(this)

        neighborhood_recycler_view.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                // Glide pauses image requests while the list is dragged or flinging and resumes
                // them when scrolling stops. context!! throws if this runs after the fragment is
                // detached.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    Glide.with(context!!).resumeRequests()//重新加载图片
                } else {
                    Glide.with(context!!).pauseRequests()
                }
            }
        })

        /**
         * ImageWatcher图片长按的回调
         */
        neighborhood_image_watcher.setOnPictureLongPressListener(this)

        neighborhood_title_layout.apply {
            img_publish.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Qualified: inside apply, a bare call would bind to the layout's hidden View
                    // method, whose result would not reach this fragment.
                    this@Neighborhood2Fragment.startActivityForResult(Intent(context, PublishActivity::class.java), REQ_PUBLISH)
                }
            })
        }
    }

    override fun initPage(savedInstanceState: Bundle?) {
        // The emoji panel gets its emoji source and this fragment as its callback before the list
        // is built.
        neighborhood_emoji_panel_view.initEmojiPanel(DataCenter.emojiDataSources)

        neighborhood_emoji_panel_view.setCallback(this)


        neighborhood_recycler_view.layoutManager = LinearLayoutManager(context)

        neighborhood_recycler_view.addItemDecoration(FriendsCircleAdapterDivideLine())

        // The adapter also gets the RecyclerView and the ImageWatcher, so tapping a picture in a
        // row can open it full screen.
        mFriendCircleAdapter =
            FriendCircleAdapter(context, neighborhood_recycler_view, neighborhood_image_watcher)

        mFriendCircleAdapter.setAdditionCallback(this)

        mFriendCircleAdapter.setShowTranslate(false)

        mCustomWrapper = CustomWrapper(mFriendCircleAdapter)
        // Load-more asks for the page after the last one loaded. For example, after page 2 arrives
        // with nextPage 3, the next request is page 3. With no pageData yet it requests page 1.
        mCustomWrapper.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMoreRequested() {
                asyncMakeData(pageData?.nextPage ?: 1)
            }
        })
        mCustomWrapper.setErrorView(R.layout.layout_network_error)
        mCustomWrapper.setEmptyView(R.layout.empty_layout)
        mCustomWrapper.setLoadMoreView(R.layout.default_loading)

        // The wrapper, not FriendCircleAdapter, is what the RecyclerView holds.
        neighborhood_recycler_view.adapter = mCustomWrapper

        // Gives the viewer the status bar height, so full-screen pictures are laid out below the
        // translucent status bar.
        neighborhood_image_watcher.setTranslucentStatus(Utils.calcStatusBarHeight(context))
        neighborhood_image_watcher.setErrorImageRes(R.mipmap.error_picture)
        neighborhood_image_watcher.setLoader(this)
        setStatusBarPaddingAndHeight(neighborhood_title_layout)
    }

    /**
     * First load of the feed. It runs here, not in initData, so nothing is fetched until the
     * fragment is first shown.
     */
    override fun onFragmentFirstVisible() {
        asyncMakeData(1)
    }

    override fun onRefresh() {
        // Dropping pageData first means a load-more fired during the refresh falls back to page 1
        // instead of going on from the old paging.
        pageData = null

        asyncMakeData(1)
    }

    /**
     * Reads the access token and the village id from EasySharedPreferences on every call and sends
     * the page number as a string. Page 1 replaces the list and any other page is appended to it.
     * onReQuest sends the same page again.
     */
    private fun asyncMakeData(page: Int) {
        CloudDao.queryFriendNews(EasySharedPreferences.load(UserBean::class.java).access_token, page.toString(), EasySharedPreferences.load(VillageBean::class.java).villageId.toString(), object : BaseCallback<BaseResult<PageData<ResultFriendCircle>>>() {
            override fun onReQuest() {
                asyncMakeData(page)
            }

            override fun exitLogin() {
                exit()
            }

            override fun onFail(
                call: Call<BaseResult<PageData<ResultFriendCircle>>>?,
                t: Throwable?
            ) {
                EasyLog.DEFAULT.e("queryFriendNews——onFail: ${t?.message}")
                // Failure path: the spinner is hidden and the wrapper switches to its
                // network-error view. `data` is left as it was.
                Utils.hideSwipeRefreshLayout(neighborhood_refresh_layout)
                mCustomWrapper.setErrorState(true)
                mCustomWrapper.notifyDataSetChanged()
            }

            override fun onSuccess(
                call: Call<BaseResult<PageData<ResultFriendCircle>>>?,
                response: Response<BaseResult<PageData<ResultFriendCircle>>>?
            ) {
                // The spinner is hidden whatever the response holds, before any of the checks
                // below.
                Utils.hideSwipeRefreshLayout(neighborhood_refresh_layout)
                response?.let {
                    // Three outcomes follow. Only a 200 whose body message is "SUCCESS" updates
                    // the list. A 200 with another message shows its error text and the error
                    // view. Any other code shows the error view without a toast.
                    if (response.code() == 200) {
                        response.body().let {
                            if (it.message == "SUCCESS") {
                                // A load that works clears the error state an earlier failure set.
                                mCustomWrapper.setErrorState(false)
                                pageData = it.data
                                // The content of page 1 clears the list before it is added, so a
                                // refresh never keeps old rows next to new ones.
                                val contents: List<ResultFriendCircle>? = it.data?.content
                                if (contents != null) {
                                    if (page == 1) {
                                        data.clear()
                                        // Paging restarts, also after the last page turned it off.
                                        mCustomWrapper.setLoadMoreView(R.layout.default_loading)
                                    }
                                    data.addAll(
                                        DataCenter.makeFriendCircleBeans(
                                            context,
                                            contents
                                        )
                                    )
                                    // Elvis binds tighter than ==, so this compares (page ?: 0)
                                    // with (totalPage ?: 0). On page 3 of 3 the footer is removed
                                    // with setLoadMoreView(0). With both fields missing, 0 == 0
                                    // also counts as the last page.
                                    if (pageData?.page ?: 0 == pageData?.totalPage ?: 0) {
                                        mFriendCircleAdapter.notifyDataSetChanged()
                                        mCustomWrapper.setLoadMoreView(0)
                                    }
                                } else {
                                    // A null content list empties the whole feed, whichever page
                                    // was asked for.
                                    data.clear()
                                }
                                // The adapter gets the same mutable list every time, so deletes
                                // that change `data` also change what it holds.
                                mFriendCircleAdapter.setFriendCircleBeans(data)
                                mCustomWrapper.notifyDataSetChanged()
                            } else {
                                toastMessage(it.error)
                                mCustomWrapper.setErrorState(true)
                                mCustomWrapper.notifyDataSetChanged()
                            }
                        }
                    } else {
                        mCustomWrapper.setErrorState(true)
                        mCustomWrapper.notifyDataSetChanged()
                    }
                }
            }

        })
    }

    /**
     * A comment written in a row goes through the same request as onComment.
     */
    override fun onCommentCallback(comment: CircleComment) {
        onComment(comment)
    }

    override fun onDeleteWithAdminCallback(position: Int, uuid: String) {
        deleteCircle(position, uuid, true)
    }

    /**
     * Asks for confirmation first and acts only on the positive button. isAdmin chooses the admin
     * delete or the two-argument deleteCircle overload, which sends the user's own delete request.
     */
    private fun deleteCircle(position: Int, uuid: String, isAdmin: Boolean) {
        showCancelDialog(
            "温馨提示",
            "确定要删除该条心情？",
            object : com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback {
                override fun onClick(
                    dialog: com.afollestad.materialdialogs.MaterialDialog,
                    which: DialogAction
                ) {
                    if (which === DialogAction.POSITIVE) {
                        if (isAdmin) {
                            deleteCircleByAdmin(position, uuid)
                        } else {
                            deleteCircle(position, uuid)
                        }
                    }
                }
            })
    }

    /**
     * Location, URL and translation callbacks are accepted but do nothing in this feed.
     */
    override fun onLocationCallback(name: String, obj: Any) {
    }

    override fun onPraiseCallback(position: Int, uuid: String) {
        praiseChange(uuid, position)
    }

    override fun onDeleteClick(position: Int, uuid: String) {
        deleteCircle(position, uuid, false)
    }

    /**
     * Asks for confirmation before deleting a comment. Dismissing the dialog or pressing its
     * negative button sends nothing.
     */
    override fun onDeleteCommentCallback(position: Int, uuid: String, commUuid: String) {
        showCancelDialog(
            "温馨提示",
            "确定要删除该条评论？",
            object : com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback {
                override fun onClick(
                    dialog: com.afollestad.materialdialogs.MaterialDialog,
                    which: DialogAction
                ) {
                    if (which === DialogAction.POSITIVE) {
                        deleteComment(position, uuid, commUuid)
                    }
                }

            })
    }

    override fun onPictureLongPress(v: ImageView?, url: String?, pos: Int) {
    }

    override fun onPublishComment(comment: CircleComment) {
        // Opens the emoji input panel for the post or comment being answered. The CircleComment
        // carries the row position that is later used to put the reply in place.
        neighborhood_emoji_panel_view.showEmojiPanel(comment)
    }

    /**
     * 把接口返回的评论转换成CommentBean集合
     */
    private fun getCommentBeans(list: List<ResultFriendCircle.CommentListBean>): List<CommentBean> {
        // Builds one CommentBean for each server comment, filled by DataCenter.getResultComment,
        // and keeps the server's order. An empty input gives an empty list.
        val commentBeans: MutableList<CommentBean> = mutableListOf()
        for (bean in list) {
            val commentBean = CommentBean()
            DataCenter.getResultComment(context, commentBean, bean)
            commentBeans.add(commentBean)
        }
        return commentBeans.toList()
    }

    private fun deleteComment(position: Int, uuid: String, comUuid: String) {
        // The server answers with that post's comment list after the delete, and the row's
        // comments are set from that list.
        CloudDao.deleteComment(EasySharedPreferences.load(UserBean::class.java).access_token, uuid, comUuid, object : BaseCallback<Any>() {
            override fun onReQuest() {
                deleteComment(position, uuid, comUuid)
            }

            override fun exitLogin() {
                exit()
            }

            // A failed delete is only logged. The comment stays on screen.
            override fun onFail(call: Call<Any>?, t: Throwable?) {
                EasyLog.DEFAULT.e("deleteComment——onFail:${t?.message}")
            }

            override fun onSuccess(call: Call<Any>?, response: Response<Any>?) {
                if (response != null) {
                    if (response.code() == 200) {
                        // The body is declared as Any, so it is cast to BaseResult and its data is
                        // cast to the comment list. A null data list leaves the row unchanged.
                        val result = response.body() as BaseResult<*>

                        if (result.message == "SUCCESS") {

                            val resultComList = result.data as List<ResultFriendCircle.CommentListBean>?

                            if (resultComList != null) {
                                val list = getCommentBeans(resultComList)
                                // Replaces the comments of the row at `position` with the list the
                                // server returned.
                                mFriendCircleAdapter.setFriendCircleBeanComment(position, list)
                                mCustomWrapper.notifyDataSetChanged()
                            }
                        } else {
                            toastMessage(result.error)
                        }
                    }
                }
            }
        })
    }

    override fun onComment(comment: CircleComment) {

        // Sends the comment and, on success, turns the single comment the server returns into a
        // CommentBean and hands it to the adapter for the row at comment.position. onReQuest sends
        // the same comment again.
        CloudDao.issueComments(EasySharedPreferences.load(UserBean::class.java).access_token, comment, object : BaseCallback<BaseResult<ResultFriendCircle.CommentListBean>>() {
            override fun onReQuest() {
                this@Neighborhood2Fragment.onComment(comment)
            }

            override fun exitLogin() {
                exit()
            }

            override fun onFail(
                call: Call<BaseResult<ResultFriendCircle.CommentListBean>>?,
                t: Throwable?
            ) {
                EasyLog.DEFAULT.e("issueComments——onFail：${t?.message}")
            }

            override fun onSuccess(
                call: Call<BaseResult<ResultFriendCircle.CommentListBean>>?,
                response: Response<BaseResult<ResultFriendCircle.CommentListBean>>?
            ) {
                if (response != null) {
                    if (response.code() == 200) {
                        // body()!! throws if a 200 response has no body.
                        val result = response.body()!!
                        if (result.message == "SUCCESS") {
                            val resultComment = result.data
                            if (resultComment != null) {
                                val commentBean = CommentBean()
                                DataCenter.getResultComment(this@Neighborhood2Fragment.context, commentBean, resultComment)
                                mFriendCircleAdapter.setFriendCircleBeanComment(
                                    comment.position,
                                    commentBean
                                )
                                mCustomWrapper.notifyDataSetChanged()
                            }
                        } else {
                            EasyToast.DEFAULT.show(result.error)
                        }
                    }
                }

            }

        })
    }

    /**
     * 点赞状态改变
     */
    private fun praiseChange(uuid: String, position: Int) {
        // Toggles the like on a post. Unlike the other requests here, a logged-out answer does not
        // call exit().
        CloudDao.praiseChange(EasySharedPreferences.load(UserBean::class.java).access_token, uuid, object : BaseCallback<BaseResult<Any>>() {
            override fun onReQuest() {
                this@Neighborhood2Fragment.praiseChange(uuid, position)
            }

            override fun exitLogin() {
            }

            override fun onFail(call: Call<BaseResult<Any>>?, t: Throwable?) {
                EasyLog.DEFAULT.e("praiseChange——onFail ${t!!.message}")
            }

            override fun onSuccess(call: Call<BaseResult<Any>>?, response: Response<BaseResult<Any>>?) {
                if (response != null && response.code() == 200) {
                    response.body().let {
                        if ("SUCCESS" == it.message) {
                            // Only the local row is changed through setPraise. The feed is not
                            // reloaded to get the new like state.
                            mFriendCircleAdapter.setPraise(position)
                            mCustomWrapper.notifyDataSetChanged()
                        } else {
                            EasyToast.DEFAULT.show(it.error)
                        }
                    }
                }
            }
        })
    }

    /**
     * ImageWatcher loader: Glide decodes the URL to a bitmap, and GlideSimpleTarget passes the
     * result to the watcher's LoadCallback. With a null context nothing is loaded and the callback
     * is never called.
     */
    override fun load(context: Context?, url: String?, lc: ImageWatcher.LoadCallback?) {
        context?.let {
            Glide.with(it)
                .asBitmap()
                .load(url)
                .into(GlideSimpleTarget(lc))
        }
    }

    fun onBackPressed(): Boolean{
        // Returns the ImageWatcher's answer to a back press, so the caller can tell whether the
        // open picture viewer took the back press.
        return neighborhood_image_watcher.handleBackPressed()
    }

    override fun onHideIntput() {
        // Hides the soft keyboard for whichever view has focus. Any exception, including one
        // thrown by requireActivity when the fragment is detached, is caught and ignored.
        try {
            val v = requireActivity().window.currentFocus

            if (v != null) {
                val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(
                    v.windowToken,
                    0
                )
            }
        } catch (e: Exception) {

        }

    }

    override fun onUrlClickCallback(position: Int, path: String) {
    }

    override fun onTranslationCallback(position: Int, text: String) {
    }

    /**
     * 管理员删除帖子
     */
    private fun deleteCircleByAdmin(position: Int, uuid: String) {
        // Deletes any post as an administrator. On success the entry at `position` is removed from
        // both `data` and the adapter, so deleting position 2 drops the third post in both lists.
        CloudDao.deleteCircleByAdmin(EasySharedPreferences.load(UserBean::class.java).access_token, uuid, object : BaseCallback<BaseResult<Any>>() {
            override fun onReQuest() {
                this@Neighborhood2Fragment.deleteCircleByAdmin(position, uuid)
            }

            override fun exitLogin() {
                exit()
            }

            override fun onFail(call: Call<BaseResult<Any>>?, t: Throwable?) {
                EasyLog.DEFAULT.e("deleteCircleByAdmin——onFail：${t?.message}")
            }

            override fun onSuccess(call: Call<BaseResult<Any>>?, response: Response<BaseResult<Any>>?) {
                response?.let {
                    if (response.code() == 200) {
                        response.body().let {
                            if (it.message == "SUCCESS") {
                                data.removeAt(position)
                                mFriendCircleAdapter.onDeleteCircle(position)
                                mCustomWrapper.notifyDataSetChanged()
                            } else {
                                toastMessage(it.error)
                            }
                        }
                    }
                }
            }
        })
    }

    /**
     * 用户删除自己的帖子
     */
    private fun deleteCircle(position: Int, uuid: String) {
        // Deletes the user's own post. On success it removes the post at `position` from `data`
        // and the adapter, just as the admin delete does.
        CloudDao.deleteCircle(EasySharedPreferences.load(UserBean::class.java).access_token, uuid, object : BaseCallback<BaseResult<Any>>() {
            override fun onReQuest() {
                this@Neighborhood2Fragment.deleteCircle(position, uuid)
            }

            override fun exitLogin() {
                exit()
            }

            override fun onFail(call: Call<BaseResult<Any>>?, t: Throwable?) {
                EasyLog.DEFAULT.e("deleteCircle——onFail:${t?.message}")
            }

            override fun onSuccess(call: Call<BaseResult<Any>>?, response: Response<BaseResult<Any>>?) {
                response?.let {
                    if (it.code() == 200) {
                        response.body().let {
                            if (it.message == "SUCCESS") {
                                data.removeAt(position)
                                mFriendCircleAdapter.onDeleteCircle(position)
                                mCustomWrapper.notifyDataSetChanged()
                            } else {
                                toastMessage(it.error)
                            }
                        }
                    }
                }
            }

        })
    }

    private fun setStatusBarPaddingAndHeight(toolBar: View?) {
        // From API 23 on, the status bar height is added to the bar's top padding and to its fixed
        // height. For example, a 150 px bar with a 63 px status bar gets a top padding of 63 and a
        // height of 213, so its content keeps its size below the status bar.
        if (Build.VERSION.SDK_INT >= 23) {
            if(toolBar != null){
                val statusHeight = Utils.calcStatusBarHeight(context)
                toolBar.setPadding(
                    toolBar.paddingLeft,
                    statusHeight,
                    toolBar.paddingRight,
                    toolBar.paddingBottom
                )
                toolBar.layoutParams.height = toolBar.layoutParams.height + statusHeight
            }
        }
    }

    fun initView() {
        // Finds the top bar, sets its title and puts empty click handlers on its info and
        // right-menu views.
        val layout = find<View>(R.id.neighborhood2_top_layout)
        layout.findViewById<ImageView>(R.id.iv_info).setOnClickListener { }
        val tvTitle=layout.findViewById<TextView>(R.id.tv_title)
        tvTitle.text="邻里界面"
        layout.findViewById<TextView>(R.id.tv_rightmenu).setOnClickListener { }
    }

    /**
     * Turns a lambda into an OnStartSwipeRefreshListener. onStartRefresh runs the lambda and
     * ignores its result.
     */
    open inner class OnStartRefreshAdapter(private val function:()->Any): OnStartSwipeRefreshListener{
        override fun onStartRefresh() {
            function.invoke()
        }

    }

    open fun keyBoardCancel() {

    }

    /**
     * Left empty because the first load runs in onFragmentFirstVisible.
     */
    override fun initData() {}

    fun error(){
    }

}

/*
 * Shows the neighbourhood feed of posts for the stored village. It loads page one from CloudDao on
 * first visibility, on pull-to-refresh and after PublishActivity returns RESULT_OK. DataCenter
 * converts the server results into FriendCircleBean objects, which are kept in the fragment's data
 * list and handed to FriendCircleAdapter, so positions in both must match. Comment, keyboard and
 * delete requests arrive as EventBus events, registered in onCreate and unregistered in onDestroy.
 * onEvent routes them by code to CloudDao calls, whose callbacks patch data and the adapter at the
 * given position, while an ImageWatcher shows pictures full screen through load.
 */
package com.ralrotix.propertymanagement.ui.neighborhood

import com.ralrotix.propertymanagement.R
import com.ralrotix.propertymanagement.base.BaseFragment
import com.ralrotix.propertymanagement.ui.neighborhood.interfaces.OnStartSwipeRefreshListener
import android.annotation.SuppressLint
import android.app.Activity.RESULT_OK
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
import com.ralrotix.propertymanagement.PMApplication
import com.ralrotix.propertymanagement.api.CloudDao
import com.ralrotix.propertymanagement.base.BaseCallback
import com.ralrotix.propertymanagement.base.BaseLazyFragment
import com.ralrotix.propertymanagement.base.BaseResult
import com.ralrotix.propertymanagement.bean.PageData
import com.ralrotix.propertymanagement.bean.UserBean
import com.ralrotix.propertymanagement.bean.VillageBean
import com.ralrotix.propertymanagement.bean.event.NeighborhoodEvernt
import com.ralrotix.propertymanagement.ui.neighborhood.adapter.FriendCircleAdapter
import com.ralrotix.propertymanagement.ui.neighborhood.beans.CircleComment
import com.ralrotix.propertymanagement.ui.neighborhood.beans.CommentBean
import com.ralrotix.propertymanagement.ui.neighborhood.beans.FriendCircleBean
import com.ralrotix.propertymanagement.ui.neighborhood.beans.PraiseBean
import com.ralrotix.propertymanagement.ui.neighborhood.beans.ResultFriendCircle
import com.ralrotix.propertymanagement.ui.neighborhood.beans.ResultFriendCircle.CommentListBean
import com.ralrotix.propertymanagement.ui.neighborhood.interfaces.OnPraiseOrCommentClickListener
import com.ralrotix.propertymanagement.ui.neighborhood.others.DataCenter
import com.ralrotix.propertymanagement.ui.neighborhood.others.FriendsCircleAdapterDivideLine
import com.ralrotix.propertymanagement.ui.neighborhood.others.GlideSimpleTarget
import com.ralrotix.propertymanagement.ui.neighborhood.utils.SpanUtils
import com.ralrotix.propertymanagement.ui.neighborhood.utils.Utils
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.fragment_neighborhood.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import retrofit2.Call
import retrofit2.Response

/**
 * Request code for PublishActivity; onActivityResult reloads the feed only when this code comes
 * back together with RESULT_OK.
 */
private const val REQ_PUBLISH = 300
/**
 * 提供商、租客 通用的 邻里界面的 基础Fragment
 */
/**
 * 邻里圈
 */
open class NeighborhoodFragment : BaseLazyFragment(),
    SwipeRefreshLayout.OnRefreshListener, OnPraiseOrCommentClickListener,
    ImageWatcher.OnPictureLongPressListener,
    ImageWatcher.Loader{


    override fun getLayoutId(): Int {
        return R.layout.fragment_neighborhood
    }

    fun initView() {
    }

    /**
     * Adapts a Kotlin lambda to OnStartSwipeRefreshListener, running it each time onStartRefresh
     * fires; being inner, the lambda may reach the fragment's members.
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

    //data
    private var mFriendCircleAdapter: FriendCircleAdapter? = null
    /**
     * Posts in display order; index i here must be the same post as adapter position i, because
     * the delete and praise handlers index this list with positions taken from events.
     */
    private val data = mutableListOf<FriendCircleBean>()
    private var mDisposable: Disposable? = null // RxJava Disposable
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Pairs with the unregister in onDestroy so the fragment receives NeighborhoodEvernt posts
        // for its whole life and is not left registered after it is destroyed.
        EventBus.getDefault().register(this)
    }

    override fun initPage(savedInstanceState: Bundle?) {
        // The emoji panel is opened later by onCommentClick and by the reply branch of onEvent,
        // each time with a CircleComment for the target post.
        neighborhood_emoji_panel_view.initEmojiPanel(DataCenter.emojiDataSources)
        neighborhood_recycler_view.layoutManager = LinearLayoutManager(context)
        neighborhood_recycler_view.addItemDecoration(FriendsCircleAdapterDivideLine())
        mFriendCircleAdapter = FriendCircleAdapter(
            context,
            neighborhood_recycler_view,
            neighborhood_image_watcher,
            this
        )
        neighborhood_recycler_view.adapter = mFriendCircleAdapter
        // The viewer is given the status bar height for its translucent full-screen mode, shows
        // R.mipmap.error_picture on failures and fetches pictures through load below.
        neighborhood_image_watcher.setTranslucentStatus(Utils.calcStatusBarHeight(context))
        neighborhood_image_watcher.setErrorImageRes(R.mipmap.error_picture)
        neighborhood_image_watcher.setLoader(this)
        // Pushes the title bar below the status bar, but only on API 23 and later.
        setStatusBarPaddingAndHeight(neighborhood_title_layout)

    }

    @SuppressLint("ClickableViewAccessibility")
    override fun initEvent() {
        neighborhood_refresh_layout.setOnRefreshListener(this)
        neighborhood_recycler_view.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(
                recyclerView: RecyclerView?,
                newState: Int
            ) {
                super.onScrollStateChanged(recyclerView, newState)
                // Image loads are paused while the list is dragged or flinging and resumed once it
                // is idle; context!! throws if the fragment is detached when the scroll state
                // changes.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    Glide.with(context!!).resumeRequests()
                } else {
                    Glide.with(context!!).pauseRequests()
                }
            }
        })
        // 大图长按监听
        neighborhood_image_watcher.setOnPictureLongPressListener(this)
        neighborhood_title_layout.findViewById<ImageView>(R.id.img_publish).setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                // onActivityResult reloads the feed after a successful publish.
                startActivityForResult(Intent(context,PublishActivity::class.java),REQ_PUBLISH)
            }
        })
    }

    /**
     * Loading waits until the fragment is first shown: the refresh spinner is displayed and its
     * start callback triggers the first fetch.
     */
    override fun onFragmentFirstVisible() {
        Utils.showSwipeRefreshLayout(
            neighborhood_refresh_layout,
            OnStartSwipeRefreshListener {
                asyncMakeData()
            })
    }

    /**
     * 获取数据
     */
    private fun asyncMakeData() {
        // Always asks for page "1" with the access token and village id saved in
        // EasySharedPreferences, so refresh and reload both replace the list rather than append to
        // it.
        CloudDao.queryFriendNews(EasySharedPreferences.load(UserBean::class.java).access_token,"1", EasySharedPreferences.load(VillageBean::class.java).villageId.toString(),object:BaseCallback<BaseResult<PageData<ResultFriendCircle>>>(){
            override fun onSuccess(
                call: Call<BaseResult<PageData<ResultFriendCircle>>>?,
                response: Response<BaseResult<PageData<ResultFriendCircle>>>?
            ) {
                if(response != null){
                    // The body is read only for HTTP 200; a "SUCCESS" message replaces the list,
                    // and any other message shows result.error as a toast.
                    if (response.code() == 200){
                        val result = response.body()
                        if(result.message == "SUCCESS"){
                            // Because data is cleared first, a successful response with null
                            // content leaves data empty.
                            data.clear()
                            result.data?.content?.let {
                                // data receives the converted beans while the adapter is given
                                // temp itself, so both refer to the same FriendCircleBean objects;
                                // praiseChange later mutates them through data.
                                val temp = DataCenter.makeFriendCircleBeans(context, it)
                                data.addAll(temp)
                                mFriendCircleAdapter?.setFriendCircleBeans(temp)
                            }

                        }else toastMessage(result.error)
                        Utils.hideSwipeRefreshLayout(neighborhood_refresh_layout)
                        hideLoadingDialog()
                    }
                }
            }

            override fun onFail(call: Call<BaseResult<PageData<ResultFriendCircle>>>?, t: Throwable?) {
                EasyLog.DEFAULT.e("queryFriendNews——onFail: ${t?.message}")
                Utils.hideSwipeRefreshLayout(neighborhood_refresh_layout)
                hideLoadingDialog()
            }

            // onReQuest re-runs the same fetch and exitLogin leaves through exit(); the delete,
            // comment and praise callbacks below follow this pattern with their own arguments.
            override fun onReQuest() {
                asyncMakeData()
            }

            override fun exitLogin() {
                exit()
            }

        })
    }
    /**
     * 释放RxJava Disposable
     * 释放EventBus
     */
    override fun onDestroy() {
        super.onDestroy()
        if (mDisposable != null && !mDisposable!!.isDisposed) mDisposable?.dispose()
        EventBus.getDefault().unregister(this)
    }
    /**
     * 刷新
     */
    override fun onRefresh() {
        // Pull-to-refresh reloads page one, replacing the whole list.
        asyncMakeData()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(requestCode == REQ_PUBLISH&&resultCode== RESULT_OK){
            asyncMakeData()
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: NeighborhoodEvernt<Any>) {
        // Routes bus events by code: 1 posts a comment, 2 hides the soft keyboard, 3 handles a
        // long-pressed comment, and 4 and 5 confirm and delete a post, with 5 using the admin
        // endpoint. Codes 1, 3, 4 and 5 cast event.data with !!, so a null or wrongly typed
        // payload throws here on the main thread.
        when (event.code) {
            1 -> {
                val bean = event.data!! as CircleComment
                onComment(bean)
            }
            // Any exception, such as activity!! or context!! throwing while detached, is caught
            // and ignored.
            2 -> try {
                //隐藏键盘
                val v = activity!!.window.currentFocus
                if (v != null) {
                    val imm =
                        context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(v.windowToken, 0)
                }

            } catch (e: Exception) {
            }
            3 -> {
                //长按删除自己的评论
                val bean = event.data!! as CircleComment

                // Compares the stored user's nickName with the comment's repliedName: a different
                // name opens the emoji panel to reply to that comment, and an equal name asks to
                // delete it.
                if(EasySharedPreferences.load(UserBean::class.java).nickName != bean.repliedName ){
                    // 不是本人的评论则回复
                    neighborhood_emoji_panel_view.showEmojiPanel(bean)
                }
                // 本人的评论询问是否删除
                else {

                    showCancelDialog("删除评论","确定删除此条评论？"
                    ) { dialog, whitch ->
                        when(whitch) {
                            DialogAction.POSITIVE -> {
                                // bean.position is the list position of the post whose comments
                                // are replaced from the server's reply.
                                deleteComment(bean.position,bean.uuid,bean.comUuid)
                            }
                            else -> {
                                dialog.dismiss()
                            }
                        }
                    }

                }
            }
            4 -> {
                // For codes 4 and 5, event.msg carries the post's list index as a string and
                // event.data the FriendCircleBean; only the positive button deletes, and other
                // buttons do nothing here.
                showCancelDialog("温馨提示","确定要删除该条心情？"
                ) { materialDialog, which ->
                    if(which == DialogAction.POSITIVE){
                        deleteCircle(event.msg!!,event.data!! as FriendCircleBean)
                    }
                }
            }
            5 ->{
                showCancelDialog("温馨提示","确定要删除该条心情？"
                ) { materialDialog, which ->
                    if(which == DialogAction.POSITIVE){
                        deleteCircleByAdmin(event.msg!!,event.data!! as FriendCircleBean)
                    }
                }
            }
            else -> {
            }
        }
    }

    /**
     * Deletes a post through the admin endpoint by its uuid, then removes it locally. index is
     * parsed with toInt, so a non-numeric string throws; for example, "2" removes data[2] and
     * tells the adapter to drop position 2, keeping both lists aligned.
     */
    private fun deleteCircleByAdmin(index: String, bean:FriendCircleBean) {
        CloudDao.deleteCircleByAdmin(EasySharedPreferences.load(UserBean::class.java).access_token, bean.uuid,object:BaseCallback<BaseResult<Any>>(){
            override fun onSuccess(call: Call<BaseResult<Any>>?, response: Response<BaseResult<Any>>?) {
                if(response != null){
                    if (response.code() == 200){
                        val result = response.body()
                        if(result.message =="SUCCESS"){
                            val i = index.toInt()
                            data.removeAt(i)
                            mFriendCircleAdapter?.onDeleteCircle(i)
                        }else toastMessage(result.error)
                    }
                }
            }

            override fun onFail(call: Call<BaseResult<Any>>?, t: Throwable?) {
                EasyLog.DEFAULT.e("deleteCircleByAdmin——onFail：${t?.message}")
            }

            override fun onReQuest() {
                deleteCircleByAdmin(index,bean)
            }

            override fun exitLogin() {
                exit()
            }

        })
    }

    /**
     * Same flow as deleteCircleByAdmin, but through the owner's delete endpoint.
     */
    private fun deleteCircle(index: String, bean: FriendCircleBean) {
        CloudDao.deleteCircle(EasySharedPreferences.load(UserBean::class.java).access_token, bean.uuid,object:BaseCallback<BaseResult<Any>>(){
            override fun onSuccess(call: Call<BaseResult<Any>>?, response: Response<BaseResult<Any>>?) {
                if(response != null){
                    if (response.code() == 200){
                        val result = response.body()
                        if(result.message =="SUCCESS"){
                            val i = index.toInt()
                            data.removeAt(i)
                            mFriendCircleAdapter?.onDeleteCircle(i)
                        }else toastMessage(result.error)
                    }
                }
            }

            override fun onFail(call: Call<BaseResult<Any>>?, t: Throwable?) {
                EasyLog.DEFAULT.e("deleteCircle——onFail:${t?.message}")
            }

            override fun onReQuest() {
               deleteCircle(index, bean)
            }

            override fun exitLogin() {
                exit()
            }

        })
    }

    /**
     * Deletes comment com_uuid from post uuid. On success the server's data is cast to a list of
     * CommentListBean, converted with getCommentBeans and set as the comments of the post at
     * position.
     */
    private fun deleteComment(position: Int, uuid: String, com_uuid: String) {
        CloudDao.deleteComment(EasySharedPreferences.load(UserBean::class.java).access_token
        ,uuid,com_uuid,object:BaseCallback<BaseResult<Any>>(){
                    override fun onSuccess(call: Call<BaseResult<Any>>?, response: Response<BaseResult<Any>>?) {
                        if(response != null){
                            if(response.code() == 200){
                                val result = response.body()
                                if(result.message == "SUCCESS"){
                                    val list = result.data as List<CommentListBean>?
                                    list?.let {
                                        val temp = getCommentBeans(it)
                                        mFriendCircleAdapter?.setFriendCircleBeanComment(position, temp)
                                    }
                                }else toastMessage(result.error)
                            }
                        }
                    }

                    override fun onFail(call: Call<BaseResult<Any>>?, t: Throwable?) {
                        EasyLog.DEFAULT.e("deleteComment——onFail:${t?.message}")
                    }

                    override fun onReQuest() {
                        deleteComment(position, uuid, com_uuid)
                    }

                    override fun exitLogin() {
                        exit()
                    }

                })
    }


    /**
     * Converts each server comment into a CommentBean by letting DataCenter fill a fresh instance,
     * keeping the order; an empty input gives an empty list.
     */
    private fun getCommentBeans(list: List<CommentListBean>): List<CommentBean> {
        val temp = mutableListOf<CommentBean>()
        list.forEach {
            val c = CommentBean()
            DataCenter.getResultComment(context, c, it)
            temp.add(c)
        }
        return temp.toList()
    }

    /**
     * 发表评论
     *
     */

    fun onComment(comment: CircleComment) {
        // Sends the comment with the stored token. On success the single comment in result.data is
        // converted and passed, with comment.position, to the adapter's single-bean overload; a
        // non-"SUCCESS" message is toasted.
        CloudDao.issueComments(EasySharedPreferences.load(UserBean::class.java).access_token, comment,object:BaseCallback<BaseResult<CommentListBean>>() {
            override fun onSuccess(call: Call<BaseResult<CommentListBean>>?, response: Response<BaseResult<CommentListBean>>?) {
                if(response != null) {
                    if(response.code() == 200){
                        val result = response.body()
                        if (result.message=="SUCCESS"){
                            val resultComment = result.data
                            resultComment?.let {
                                val commentBean = CommentBean()
                                DataCenter.getResultComment(context, commentBean, it)
                                mFriendCircleAdapter?.setFriendCircleBeanComment(comment.position, commentBean)
                            }
                        }else EasyToast.DEFAULT.show(result.error)
                    }
                }
            }

            override fun onFail(call: Call<BaseResult<CommentListBean>>?, t: Throwable?) {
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
     * 点赞事件
     */

    fun praiseChange(position:Int,uuid:String) {
        // Tells the server to toggle the like on post uuid, then updates data[position] locally
        // without another fetch.
        CloudDao.praiseChange(EasySharedPreferences.load(UserBean::class.java).access_token,uuid,object:BaseCallback<BaseResult<Any>>() {
            override fun onSuccess(
                call: Call<BaseResult<Any>>?,
                response: Response<BaseResult<Any>>?
            ) {
                if(response != null) {
                    if (response.code() == 200 && response.body().message=="SUCCESS"){
                        // name is the post's own userBean.userName. Example: with praiseBeans [A,
                        // B], name B and isLike false, the loop removes the first bean named B,
                        // leaving [A]; praiseSpan is rebuilt from that list and isLike becomes
                        // true. With isLike true, a new bean for name is appended instead.
                        val isPraise: Boolean = data[position].isLike
                        val name: String = data[position].userBean.userName
                        if (!isPraise) { //取消点赞
                            for (i in data[position].praiseBeans.indices) {
                                if (data[position].praiseBeans[i].praiseUserName== name) {
                                    data[position].praiseBeans.removeAt(i)
                                    break
                                }
                            }
                        } else { //点赞
                            val bean = PraiseBean()
                            bean.praiseUserName = name
                            data[position].praiseBeans.add(bean)
                        }
                        data[position].praiseSpan =SpanUtils.makePraiseSpan(PMApplication.instace, data[position].praiseBeans)
                        data[position].isLike = !isPraise

                    }
                }
            }

            override fun onFail(call: Call<BaseResult<Any>>?, t: Throwable?) {
                EasyLog.DEFAULT.e("praiseChange——onFail:${t?.message}")
            }

            override fun onReQuest() {
                praiseChange(position, uuid)
            }

            override fun exitLogin() {
                exit()
            }

        })
    }

    /**
     * 点击评论回调
     */

    override fun onCommentClick(position: Int, uuid:String) {
        // Opens the emoji panel for a new comment on the post at position, with only the post uuid
        // and position set and the remaining fields null or empty.
        neighborhood_emoji_panel_view.showEmojiPanel(CircleComment(null, null, null, uuid, "", position))

    }


    /**
     * 返回键时处理
     *
     * @return
     */
    fun onBackPressed(): Boolean {
        // Returns the image watcher's handleBackPressed result, so a caller can tell whether the
        // full-screen viewer consumed the back press.
        return neighborhood_image_watcher.handleBackPressed()
    }



    /**
     * 加载图片回调 用于显示大图（如微信朋友圈图片）
     *
     * @param context
     * @param uri
     * @param loadCallback
     */
    override fun load(context: Context?, uri: String?, loadCallback: ImageWatcher.LoadCallback?) {
        // Called by ImageWatcher for each picture it shows: Glide decodes uri as a Bitmap into a
        // GlideSimpleTarget holding loadCallback; context!! throws if the viewer passes null.
        Glide.with(context!!)
                .asBitmap()
                .load(uri)
                .into(GlideSimpleTarget(loadCallback))

    }

    /**
     * 设置 Toolbar  paddingTop 和 layout_height
     *
     * @param toolBar
     */
    private fun setStatusBarPaddingAndHeight(toolBar: View?) {
        // Runs only on API 23+ with a non-null view: top padding becomes the status bar height and
        // the height grows by the same amount. Example: height 56 with a status bar of 24 gives
        // top padding 24 and height 80 pixels, and a second call would add 24 again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && toolBar != null) {
            val statusBarHeight = Utils.calcStatusBarHeight(context)
            toolBar.setPadding(toolBar.paddingLeft, statusBarHeight, toolBar.paddingRight, toolBar.paddingBottom)
            toolBar.layoutParams.height = toolBar.layoutParams.height + statusBarHeight
        }
    }

    override fun onPictureLongPress(v: ImageView?, url: String?, pos: Int) {
    }

    override fun onPraiseClick(position: Int, uuid: String) {

    }

}

/*
 * Binds each FriendCircleBean to one feed row: the avatar, the text, a nine-image grid, the
 * delete, praise and comment buttons, the praise names and one TextView per comment. The adapter
 * owns its beans list. The public mutators change that list in place and then announce the change
 * on whatever adapter the RecyclerView holds. Each click handler reads adapterPosition when the
 * click happens, not the position from binding, and ignores NO_POSITION. A click goes first to
 * defaultCallback, then to the listener or EventBus. Ownership of posts and comments is decided by
 * comparing names with the nickname stored in EasySharedPreferences, which is reloaded on every
 * bind and every praise flip.
 */
package com.ralrotix.propertymanagement.ui.neighborhood.adapter

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import ch.ielse.view.imagewatcher.ImageWatcher
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.haoge.easyandroid.easy.EasySharedPreferences
import com.ralrotix.propertymanagement.R
import com.ralrotix.propertymanagement.bean.UserBean
import com.ralrotix.propertymanagement.bean.VillageBean
import com.ralrotix.propertymanagement.bean.event.NeighborhoodEvernt
import com.ralrotix.propertymanagement.ui.neighborhood.beans.CircleComment
import com.ralrotix.propertymanagement.ui.neighborhood.beans.CommentBean
import com.ralrotix.propertymanagement.ui.neighborhood.beans.FriendCircleBean
import com.ralrotix.propertymanagement.ui.neighborhood.beans.PraiseBean
import com.ralrotix.propertymanagement.ui.neighborhood.interfaces.AdditionCallback
import com.ralrotix.propertymanagement.ui.neighborhood.interfaces.DefaultCallback
import com.ralrotix.propertymanagement.ui.neighborhood.interfaces.OnPraiseOrCommentClickListener
import com.ralrotix.propertymanagement.ui.neighborhood.utils.SpanUtils
import com.ralrotix.propertymanagement.ui.neighborhood.widgets.NineGridView
import org.greenrobot.eventbus.EventBus

/**
 * The posts of the neighbourhood feed. Clicks go to defaultCallback (or the AdditionCallback set
 * with setAdditionCallback). Without one, praise and comment clicks go to the
 * OnPraiseOrCommentClickListener and the rest is posted as NeighborhoodEvernt: 3 comment tapped
 * (data CircleComment), 4 delete own post, 5 admin delete (msg = position, data = the bean).
 *
 * Positions are those of the RecyclerView, so a wrapping adapter must not add rows in front.
 */
class FriendCircleAdapter(
    context: Context?,
    private val recyclerView: RecyclerView,
    private val imageWatcher: ImageWatcher
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Falls back to the RecyclerView's context when none is given. Inflation, Glide loads and span
     * colours all use this context.
     */
    private val mContext: Context = context ?: recyclerView.context

    /**
     * Only the four-argument constructor sets this. It is consulted for praise and comment clicks
     * only while defaultCallback is null.
     */
    private var listener: OnPraiseOrCommentClickListener? = null

    /**
     * Every position argument of the public methods indexes this list directly, so an out-of-range
     * position throws.
     */
    private var beans: MutableList<FriendCircleBean> = mutableListOf()

    /**
     * Public, so it can be set directly or through setAdditionCallback. When it is non-null, every
     * click handler uses it instead of the listener or EventBus.
     */
    var defaultCallback: DefaultCallback? = null

    private var showTranslate = true

    /**
     * Even when this is true, the admin delete button shows only if the stored VillageBean also
     * marks the user as an administrator.
     */
    private var showAdmin = true

    constructor(
        context: Context?,
        recyclerView: RecyclerView,
        imageWatcher: ImageWatcher,
        listener: OnPraiseOrCommentClickListener
    ) : this(context, recyclerView, imageWatcher) {
        this.listener = listener
    }

    /**
     * Also receives the DefaultCallback events.
     */
    fun setAdditionCallback(callback: AdditionCallback) {
        defaultCallback = callback
    }

    /**
     * Whether a long press on a post's text is reported through onTranslationCallback.
     */
    fun setShowTranslate(show: Boolean) {
        showTranslate = show
    }

    /**
     * Whether an administrator of the village gets a delete button on other users' posts.
     */
    fun setShowAdmin(show: Boolean) {
        showAdmin = show
    }

    /**
     * Shows a copy of beans, so the caller's list and this one are changed separately.
     */
    fun setFriendCircleBeans(beans: List<FriendCircleBean>) {
        // toMutableList copies only the list. The bean objects are still shared with the caller,
        // so changes made by the comment and praise methods show there too.
        this.beans = beans.toMutableList()
        refreshAll()
    }

    /**
     * Appends the comment to the end of the post's comments, so it becomes the last row after the
     * rebind.
     */
    fun setFriendCircleBeanComment(position: Int, comment: CommentBean) {
        beans[position].commentBeans.add(comment)
        refresh(position)
    }

    /**
     * Replaces the whole comment list with a copy, for example after a post's comments are
     * reloaded.
     */
    fun setFriendCircleBeanComment(position: Int, comments: List<CommentBean>) {
        beans[position].commentBeans = comments.toMutableList()
        refresh(position)
    }

    fun onDeleteCircle(position: Int) {
        // Rows after the removed post shift up by one, so the whole list is redrawn rather than
        // just one row.
        beans.removeAt(position)
        refreshAll()
    }

    /**
     * Flips the current user's praise on the post at position.
     */
    fun setPraise(position: Int) {
        val bean = beans[position]
        val name = EasySharedPreferences.load(UserBean::class.java).nickName
        if (bean.isLike) {
            // Removes only the first entry with the user's nickname. If no entry matches, the list
            // is unchanged but isLike still flips.
            val index = bean.praiseBeans.indexOfFirst { it.praiseUserName == name }
            if (index >= 0) bean.praiseBeans.removeAt(index)
        } else {
            // The new name goes at the end, so it appears last in the praise line.
            bean.praiseBeans.add(PraiseBean().apply { praiseUserName = name })
        }
        bean.isLike = !bean.isLike
        // The span becomes null when the last praise is removed, and the rebind then hides the
        // names line.
        bean.praiseSpan = SpanUtils.makePraiseSpan(mContext, bean.praiseBeans)
        refresh(position)
    }

    override fun getItemCount(): Int = beans.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return FriendCircleHolder(LayoutInflater.from(mContext).inflate(R.layout.item_friend_circle, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // onCreateViewHolder creates only FriendCircleHolder, so holders from this adapter always
        // pass the cast.
        val h = holder as FriendCircleHolder
        val bean = beans[position]
        val myName = EasySharedPreferences.load(UserBean::class.java).nickName
        // A post counts as the user's own only when its userName exactly equals the stored
        // nickName.
        val isMine = bean.userBean.userName == myName

        Glide.with(mContext).load(bean.userBean.userAvatarUrl)
            .apply(RequestOptions().circleCrop().error(R.mipmap.error_picture))
            .into(h.ivAvatar)
        h.tvName.text = bean.userBean.userName
        h.tvContent.text = bean.content
        // Empty text hides the view so the row does not keep a blank line.
        h.tvContent.visibility = if (bean.content.isEmpty()) View.GONE else View.VISIBLE
        // Recycled holders need fresh listeners on every bind. The listener consumes the long
        // press only when translation is on and the callback is an AdditionCallback. Otherwise it
        // returns false and the default long-press handling runs.
        h.tvContent.setOnLongClickListener {
            val callback = defaultCallback
            if (showTranslate && callback is AdditionCallback) {
                callback.onTranslationCallback(h.adapterPosition, bean.content)
                true
            } else false
        }
        h.tvTime.text = bean.createTime

        val urls = bean.imageUrls
        // A new NineImageAdapter is made on each bind. NineGridView.setAdapter hands its existing
        // ImageViews back to it, so a recycled row reuses its cells.
        h.nineGrid.setAdapter(NineImageAdapter(mContext, RequestOptions().centerCrop(), DrawableTransitionOptions.withCrossFade(), urls))
        h.nineGrid.setOnImageClickListener(object : NineGridView.OnImageClickListener {
            override fun onImageClick(index: Int, view: View) {
                imageWatcher.show(view as ImageView, h.nineGrid.imageViews, urls)
            }
        })

        // VillageBean is reloaded on each bind, so a change to the administrator flag shows on the
        // next rebind.
        val isAdmin = showAdmin && EasySharedPreferences.load(VillageBean::class.java).isAdministrator
        h.tvDelete.visibility = if (isMine || isAdmin) View.VISIBLE else View.GONE
        // isMine is captured at bind time. It chooses between the own-delete path and the
        // admin-delete path in onDeletePost.
        h.tvDelete.setOnClickListener { onDeletePost(h.adapterPosition, isMine) }

        // The label shows the cancel text while the user's like is set, and the like text
        // otherwise.
        h.tvPraise.text = if (bean.isLike) "取消" else "赞"
        h.tvPraise.setOnClickListener { onPraise(h.adapterPosition) }
        h.tvComment.setOnClickListener { onCommentPost(h.adapterPosition) }

        h.tvPraiseNames.text = bean.praiseSpan
        h.tvPraiseNames.visibility = if (bean.praiseSpan.isNullOrEmpty()) View.GONE else View.VISIBLE
        // A recycled holder still holds the previous post's comment rows, so they are cleared and
        // rebuilt.
        h.llComments.removeAllViews()
        for (comment in bean.commentBeans) {
            val row = TextView(mContext)
            row.textSize = 14f
            row.setTextColor(ContextCompat.getColor(mContext, R.color.color3))
            row.setPadding(0, 4, 0, 4)
            // Uses the coloured span when DataCenter built one. Otherwise it shows plain
            // "name：content" text without the reply name.
            row.text = comment.commentSpan ?: "${comment.userName}：${comment.content}"
            row.setOnClickListener { onCommentRow(h.adapterPosition, comment, comment.userName == myName) }
            h.llComments.addView(row)
        }
        h.llComments.visibility = if (bean.commentBeans.isEmpty()) View.GONE else View.VISIBLE
        // The box is hidden only when both parts are hidden. For example, a post with two comments
        // and no praise still shows the box with just the comments.
        h.llInteract.visibility =
            if (h.tvPraiseNames.visibility == View.GONE && h.llComments.visibility == View.GONE) View.GONE else View.VISIBLE
    }

    private fun onPraise(position: Int) {
        // NO_POSITION occurs when the row was removed or the data changed before the click ran,
        // and indexing beans with it would throw.
        if (position == RecyclerView.NO_POSITION) return
        val uuid = beans[position].uuid
        val callback = defaultCallback
        // If both the callback and the listener are null, the click does nothing.
        if (callback != null) callback.onPraiseCallback(position, uuid) else listener?.onPraiseClick(position, uuid)
    }

    private fun onCommentPost(position: Int) {
        if (position == RecyclerView.NO_POSITION) return
        val uuid = beans[position].uuid
        val callback = defaultCallback
        if (callback != null) {
            // Built with no comment author and an empty comment uuid. onCommentRow instead passes
            // the tapped comment's userName, userId and uuid.
            callback.onPublishComment(CircleComment(null, null, null, uuid, "", position))
        } else {
            listener?.onCommentClick(position, uuid)
        }
    }

    /**
     * A tap on a comment: the own one is offered for deletion, any other is replied to.
     */
    private fun onCommentRow(position: Int, comment: CommentBean, isMine: Boolean) {
        if (position == RecyclerView.NO_POSITION) return
        val uuid = beans[position].uuid
        val callback = defaultCallback
        when {
            // Without a callback, the user's own comments and other users' comments both go out as
            // event 3 with the same fields.
            callback == null -> EventBus.getDefault().post(
                NeighborhoodEvernt(3, null, CircleComment(null, comment.userName, comment.userId, uuid, comment.uuid, position))
            )
            // Tapping the user's own comment sends both the post uuid and the comment uuid for
            // deletion.
            isMine -> callback.onDeleteCommentCallback(position, uuid, comment.uuid)
            else -> callback.onPublishComment(CircleComment(null, comment.userName, comment.userId, uuid, comment.uuid, position))
        }
    }

    private fun onDeletePost(position: Int, isMine: Boolean) {
        if (position == RecyclerView.NO_POSITION) return
        val bean = beans[position]
        val callback = defaultCallback
        when {
            // The position travels as a string in the event's msg.
            callback == null -> EventBus.getDefault().post(NeighborhoodEvernt(if (isMine) 4 else 5, position.toString(), bean))
            isMine -> callback.onDeleteClick(position, bean.uuid)
            // For another user's post, a plain DefaultCallback gets no call. Only an
            // AdditionCallback receives the admin delete.
            callback is AdditionCallback -> callback.onDeleteWithAdminCallback(position, bean.uuid)
        }
    }

    /**
     * The RecyclerView may show this adapter through a wrapper, so the change is announced on
     * whatever adapter it holds.
     */
    private fun refresh(position: Int) {
        recyclerView.adapter?.notifyItemChanged(position)
    }

    private fun refreshAll() {
        // Uses the same outer-adapter path as refresh. While the RecyclerView has no adapter,
        // nothing is notified.
        recyclerView.adapter?.notifyDataSetChanged()
    }

    /**
     * Looks up the row's views once per inflated row, so binding does no findViewById calls.
     */
    private class FriendCircleHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivAvatar: ImageView = itemView.findViewById(R.id.item_friend_circle_iv_avatar)
        val tvName: TextView = itemView.findViewById(R.id.item_friend_circle_tv_name)
        val tvContent: TextView = itemView.findViewById(R.id.item_friend_circle_tv_content)
        val nineGrid: NineGridView = itemView.findViewById(R.id.item_friend_circle_nine_grid)
        val tvTime: TextView = itemView.findViewById(R.id.item_friend_circle_tv_time)
        val tvDelete: TextView = itemView.findViewById(R.id.item_friend_circle_tv_delete)
        val tvPraise: TextView = itemView.findViewById(R.id.item_friend_circle_tv_praise)
        val tvComment: TextView = itemView.findViewById(R.id.item_friend_circle_tv_comment)
        val llInteract: LinearLayout = itemView.findViewById(R.id.item_friend_circle_ll_interact)
        val tvPraiseNames: TextView = itemView.findViewById(R.id.item_friend_circle_tv_praise_names)
        val llComments: LinearLayout = itemView.findViewById(R.id.item_friend_circle_ll_comments)
    }
}

/*
 * Converts server posts and comments into the beans the feed adapter shows. Null strings become
 * empty, numeric times become formatted dates, liking users become PraiseBeans, and the praise and
 * comment spans are built once here so the adapter only sets them. The emoji list is built from
 * code points with Character.toChars, so each supplementary code point becomes a two-char string.
 */
package com.ralrotix.propertymanagement.ui.neighborhood.others

import android.content.Context
import com.ralrotix.propertymanagement.ui.neighborhood.beans.CommentBean
import com.ralrotix.propertymanagement.ui.neighborhood.beans.FriendCircleBean
import com.ralrotix.propertymanagement.ui.neighborhood.beans.PraiseBean
import com.ralrotix.propertymanagement.ui.neighborhood.beans.ResultFriendCircle
import com.ralrotix.propertymanagement.ui.neighborhood.utils.SpanUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Turns the server beans of the neighbourhood feed into the beans the adapter shows, and holds the
 * emoji of the comment panel.
 */
object DataCenter {

    /**
     * The emoji offered by EmojiPanelView.
     */
    val emojiDataSources: List<String> = listOf(
        0x1F600, 0x1F601, 0x1F602, 0x1F603, 0x1F604, 0x1F605, 0x1F606, 0x1F609,
        0x1F60A, 0x1F60B, 0x1F60D, 0x1F60E, 0x1F618, 0x1F61C, 0x1F622, 0x1F62D,
        0x1F620, 0x1F631, 0x1F633, 0x1F914, 0x1F44D, 0x1F44F, 0x1F64F, 0x1F339
    ).map { String(Character.toChars(it)) }

    fun makeFriendCircleBeans(context: Context?, list: List<ResultFriendCircle>): List<FriendCircleBean> {
        // Spans cannot be built without a context, so the whole result is empty rather than partly
        // filled.
        val ctx = context ?: return emptyList()
        return list.map { result ->
            FriendCircleBean().apply {
                uuid = result.uuid ?: ""
                userBean = FriendCircleBean.UserInfo(result.nickName ?: "", result.avatar)
                content = result.content ?: ""
                createTime = formatTime(result.createTime)
                // A null image list gives an empty list, which makes NineGridView hide itself.
                imageUrls = result.images?.map { it.url } ?: emptyList()
                isLike = result.isLike
                result.likeUsers?.forEach { name ->
                    praiseBeans.add(PraiseBean().apply { praiseUserName = name })
                }
                // Built after all liking users have been added. It is null when nobody has liked
                // the post.
                praiseSpan = SpanUtils.makePraiseSpan(ctx, praiseBeans)
                result.commentList?.forEach { source ->
                    val comment = CommentBean()
                    // Receives the non-null ctx, so every comment built here gets its commentSpan.
                    getResultComment(ctx, comment, source)
                    commentBeans.add(comment)
                }
            }
        }
    }

    /**
     * Fills target from the server comment source, including its display text.
     */
    fun getResultComment(context: Context?, target: CommentBean, source: ResultFriendCircle.CommentListBean) {
        target.uuid = source.uuid ?: ""
        target.userName = source.nickName ?: ""
        target.userId = source.userId
        target.repliedName = source.repliedName
        target.repliedId = source.repliedId
        target.content = source.content ?: ""
        // With a null context, commentSpan keeps its previous value, and the adapter then shows
        // the plain "name：content" text.
        context?.let {
            target.commentSpan = SpanUtils.makeCommentSpan(it, target.userName, target.repliedName, target.content)
        }
    }

    /**
     * A time in milliseconds becomes "yyyy-MM-dd HH:mm"; any other text is shown as it came.
     */
    private fun formatTime(time: String?): String {
        // toLongOrNull accepts only an all-digit value. A text such as "3 hours ago" is returned
        // unchanged, and null becomes an empty string.
        val millis = time?.toLongOrNull() ?: return time ?: ""
        // Creates a new formatter on each call. It uses the device's default time zone.
        return SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date(millis))
    }
}

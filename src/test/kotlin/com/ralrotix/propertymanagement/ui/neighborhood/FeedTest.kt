/*
 * Exercises the neighbourhood feed against BackendTest's in-memory backend. It covers paging and
 * refresh on the main screen's third tab, publishing text and photos, likes, comments and replies,
 * deleting posts and comments, the image viewer, the own-posts screen, and the DataCenter and
 * SpanUtils mapping of server JSON. openFeed or openMyPosts must run first, because they set the
 * lateinit screen and list that every row helper reads. rows() measures and lays out the
 * RecyclerView on each call and keeps only children that have a name view. So contents() and row()
 * always look a post up afresh by its text instead of holding a view across reloads. Tests seed
 * posts through backend.feed before opening a screen, then assert both the shown text and the
 * backend's post objects.
 */
package com.ralrotix.propertymanagement.ui.neighborhood

import android.Manifest
import backend.Backend
import backend.Comment as backend_Comment
import android.app.Activity
import android.content.Intent
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import ch.ielse.view.imagewatcher.ImageWatcher
import cn.bingoogolapple.photopicker.widget.BGASortableNinePhotoLayout
import com.afollestad.materialdialogs.DialogAction
import com.haoge.easyandroid.easy.EasySharedPreferences
import com.ralrotix.propertymanagement.BackendTest
import com.ralrotix.propertymanagement.R
import com.ralrotix.propertymanagement.bean.UserBean
import com.ralrotix.propertymanagement.bean.VillageBean
import com.ralrotix.propertymanagement.ui.MainActivity
import com.ralrotix.propertymanagement.ui.neighborhood.beans.PraiseBean
import com.ralrotix.propertymanagement.ui.neighborhood.beans.ResultFriendCircle
import com.ralrotix.propertymanagement.ui.neighborhood.others.DataCenter
import com.ralrotix.propertymanagement.ui.neighborhood.utils.SpanUtils
import com.ralrotix.propertymanagement.ui.neighborhood.widgets.NineGridView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

class FeedTest : BackendTest() {
    /**
     * Accounts are looked up lazily from the backend; their nickName and id are what the shown
     * rows and stored comments are compared against.
     */
    private val manager by lazy { backend.account("manager") }
    private val resident by lazy { backend.account("resident") }
    private lateinit var screen: Activity
    private lateinit var list: RecyclerView

    /** Signs in as the login and the home tab would leave it, and opens the neighbourhood tab. */
    private fun openFeed(village: Int = 1, admin: Boolean = village == 1): Activity {
        signIn("manager", village)
        // The nickname and the administrator flag are written straight into the preference beans
        // before the screen is built.
        EasySharedPreferences.load(UserBean::class.java).apply { nickName = manager.nickName; apply() }
        EasySharedPreferences.load(VillageBean::class.java).apply { isAdministrator = admin; apply() }
        // The index extra 2 opens MainActivity on the neighbourhood tab, whose fragment is tagged
        // main_tab_2.
        screen = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("index", 2)).setup().get()
        list = screen.findViewById(R.id.neighborhood_recycler_view)
        return screen
    }

    private fun openMyPosts() {
        signIn("manager", 1)
        EasySharedPreferences.load(UserBean::class.java).apply { nickName = manager.nickName; apply() }
        screen = Robolectric.buildActivity(MyCircleActivity::class.java).setup().get()
        list = screen.findViewById(R.id.recycler_view)
    }

    private fun rows(): List<View> {
        // Each call measures and lays out the list at a fixed 480×4000, which binds whatever items
        // fit. Rows without the name view, such as footer or empty rows, are dropped.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }.filter { it.findViewById<View>(R.id.item_friend_circle_tv_name) != null }
    }

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()
    private fun contents() = rows().map { text(it, R.id.item_friend_circle_tv_content) }
    private fun row(content: String) = rows().first { text(it, R.id.item_friend_circle_tv_content) == content }
    /**
     * Each child of the comments layout is a TextView whose text is the rendered comment span.
     */
    private fun comments(content: String) = row(content).findViewById<LinearLayout>(R.id.item_friend_circle_ll_comments)
        .let { l -> (0 until l.childCount).map { (l.getChildAt(it) as TextView).text.toString() } }
    /**
     * Compares the whole shown order, so extra, missing or reordered posts also keep the wait from
     * passing.
     */
    private fun waitForFeed(vararg content: String) = waitFor("feed ${content.toList()}") { contents() == content.toList() }

    private fun sendComment(text: String) {
        // MainActivity and MyCircleActivity give their emoji panels different ids. A comment or
        // reply click must already have shown the panel.
        val panel = screen.findViewById<View>(if (screen is MainActivity) R.id.neighborhood_emoji_panel_view else R.id.emoji_panel_view)
        assertEquals(View.VISIBLE, panel.visibility)
        panel.findViewById<EditText>(R.id.view_emoji_panel_et_input).setText(text)
        panel.findViewById<View>(R.id.view_emoji_panel_tv_send).performClick()
    }

    private fun confirm(text: String) = waitForDialog(text).getActionButton(DialogAction.POSITIVE).performClick()

    @Test
    fun feedShowsVillagePostsPageByPageAndRefreshes() {
        // store returns the URL under which the backend serves the bytes; using the same photo
        // twice gives a two-image post.
        val photo = backend.store("a.jpg", byteArrayOf(1, 2, 3))
        val pic = backend.feed.post(resident, 1, "有图", listOf(photo, photo))
        pic.likes += manager
        backend.feed.post(resident, 2, "别的小区")
        (1..10).forEach { backend.feed.post(manager, 1, "第${it}条") }
        openFeed()
        waitForFeed(*(10 downTo 1).map { "第${it}条" }.toTypedArray())
        assertEquals("王经理", text(rows()[0], R.id.item_friend_circle_tv_name))
        // Scrolling to position 10 asks for the next page. Twelve rows means page 2 added the
        // picture post and the seeded post, in that order.
        list.scrollToPosition(10)
        waitFor("page 2") { contents().size == 12 }
        val row = row("有图")
        assertEquals("李住户", text(row, R.id.item_friend_circle_tv_name))
        assertEquals(2, row.findViewById<NineGridView>(R.id.item_friend_circle_nine_grid).imageViews.size)
        assertEquals("\u2665 王经理", text(row, R.id.item_friend_circle_tv_praise_names))
        assertEquals(listOf("有图", "小区的桂花开了，很香"), contents().takeLast(2))

        // A refresh reloads from page one, so the new post comes first and only ten rows remain.
        // Asking for page 2 again now brings 13 rows.
        backend.feed.post(resident, 1, "新的一条")
        val feed = (screen as MainActivity).supportFragmentManager.findFragmentByTag("main_tab_2") as Neighborhood2Fragment
        feed.onRefresh()
        waitFor("refresh") { contents().firstOrNull() == "新的一条" }
        assertEquals(10, contents().size)
        list.scrollToPosition(10)
        waitFor("page 2 after refresh") { contents().size == 13 }
        // Passes the list, the refresh action, a step that empties the backend's posts and the
        // final check that no post rows remain.
        refusedThenEmpty("propertySay/get/propertySay", { list }, { feed.onRefresh() }, { backend.feed.posts.clear() }) { contents().isEmpty() }
    }

    @Test
    fun publishTextThenPhotosReloadsFeed() {
        openFeed()
        waitForFeed("小区的桂花开了，很香")
        screen.findViewById<View>(R.id.img_publish).performClick()
        // The publish button starts PublishActivity for a result; the test builds that activity
        // itself from the captured Intent.
        val started = shadowOf(screen).nextStartedActivityForResult
        assertEquals(PublishActivity::class.java.name, started.intent.component!!.className)
        val publish = Robolectric.buildActivity(PublishActivity::class.java, started.intent).setup().get()
        val send = publish.findViewById<View>(R.id.publish_top_layout).findViewById<View>(R.id.tv_rightmenu)
        // Sending with no text is refused with a toast before any request is made.
        send.performClick()
        waitForToast("请输入内容！")
        publish.findViewById<EditText>(R.id.publish_ll_et_info).setText("今天天气真好")
        send.performClick()
        waitFor("published") { publish.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(publish).resultCode)
        // Delivering RESULT_OK back to the feed makes it reload, with the new post first.
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, null)
        waitForFeed("今天天气真好", "小区的桂花开了，很香")

        // Storage and camera permissions are granted up front so the add tile goes to the picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        val second = Robolectric.buildActivity(PublishActivity::class.java).setup().get()
        val photos = second.findViewById<BGASortableNinePhotoLayout>(R.id.snpl_moment_add_photos)
        // The last child of the photo layout is the add tile.
        photos.getChildAt(photos.childCount - 1).performClick()
        val picker = shadowOf(second).nextStartedActivityForResult
        // Two temp files of 1000 bytes each are handed back as the picker's selection under
        // EXTRA_SELECTED_PHOTOS.
        val files = (1..2).map { File.createTempFile("photo$it", ".jpg").apply { writeBytes(ByteArray(1000) { i -> i.toByte() }) }.absolutePath }
        shadowOf(second).receiveResult(picker.intent, Activity.RESULT_OK, Intent().putStringArrayListExtra("EXTRA_SELECTED_PHOTOS", ArrayList(files)))
        assertEquals(files, photos.data)
        second.findViewById<View>(R.id.publish_top_layout).findViewById<View>(R.id.tv_rightmenu).performClick()
        waitFor("published with photos") { second.isFinishing }
        val post = backend.feed.posts.last()
        // A photos-only post is accepted with empty content. Each uploaded file keeps its 1000
        // bytes; stripping FILE_URL from the image URL gives its key in backend.files.
        assertEquals("" to 2, post.content to post.images.size)
        assertEquals(1000, backend.files.getValue(post.images[0].removePrefix(Backend.FILE_URL)).size)
    }

    private val seed = "小区的桂花开了，很香"
    private fun view(content: String, id: Int) = row(content).findViewById<TextView>(id)

    @Test
    fun likeAndUnlikeFollowTheSpan() {
        openFeed()
        waitForFeed(seed)
        // The praise label switches between its like and cancel texts, and the names line is
        // hidden again once nobody likes the post.
        view(seed, R.id.item_friend_circle_tv_praise).performClick()
        waitFor("liked") { view(seed, R.id.item_friend_circle_tv_praise).text == "取消" }
        assertEquals("\u2665 王经理", view(seed, R.id.item_friend_circle_tv_praise_names).text.toString())
        assertEquals(listOf(manager), backend.feed.posts[0].likes)
        view(seed, R.id.item_friend_circle_tv_praise).performClick()
        waitFor("unliked") { view(seed, R.id.item_friend_circle_tv_praise).text == "赞" }
        assertEquals(View.GONE, view(seed, R.id.item_friend_circle_tv_praise_names).visibility)
        assertTrue(backend.feed.posts[0].likes.isEmpty())
    }

    @Test
    fun commentReplyAndDeleteOwnComment() {
        val post = backend.feed.posts[0]
        // Seeds one comment by the resident before the feed opens.
        post.comments += backend_Comment("c1", resident, "欢迎", null, null)
        openFeed()
        waitForFeed(seed)
        view(seed, R.id.item_friend_circle_tv_comment).performClick()
        sendComment("真不错")
        waitFor("comment") { comments(seed) == listOf("李住户：欢迎", "王经理：真不错") }
        val commentRow = { i: Int -> row(seed).findViewById<LinearLayout>(R.id.item_friend_circle_ll_comments).getChildAt(i) }
        // Clicking another user's comment turns the input into a reply to that user. The reply is
        // stored with that user's name and id as a string.
        commentRow(0).performClick()
        assertEquals("回复 李住户", screen.findViewById<EditText>(R.id.view_emoji_panel_et_input).hint.toString())
        sendComment("谢谢")
        waitFor("reply") { comments(seed).last() == "王经理 回复 李住户：谢谢" }
        assertEquals("李住户" to resident.id.toString(), post.comments.last().let { it.repliedName to it.repliedId })
        // Clicking one's own comment asks for deletion instead. Only that comment goes, leaving
        // the seeded one and the reply.
        commentRow(1).performClick()
        confirm("确定要删除该条评论？")
        waitFor("comment deleted") { comments(seed) == listOf("李住户：欢迎", "王经理 回复 李住户：谢谢") }
        assertEquals(2, post.comments.size)
    }

    @Test
    fun deleteOwnPostThenAdminDeletesAnother() {
        backend.feed.post(manager, 1, "我的")
        openFeed()
        waitForFeed("我的", seed)
        // The manager's own post shows a delete control; once it is removed the seeded post moves
        // up to position 0.
        view("我的", R.id.item_friend_circle_tv_delete).performClick()
        confirm("确定要删除该条心情？")
        waitForFeed(seed)
        // The post that moved up answers at its new position.
        view(seed, R.id.item_friend_circle_tv_praise).performClick()
        waitFor("liked") { backend.feed.posts[0].likes == listOf(manager) && view(seed, R.id.item_friend_circle_tv_praise).text == "取消" }
        // The seeded post belongs to another user, yet as administrator of village 1 the manager
        // may delete it too. This empties both the backend and the list.
        view(seed, R.id.item_friend_circle_tv_delete).performClick()
        confirm("确定要删除该条心情？")
        waitFor("admin delete") { backend.feed.posts.isEmpty() && rows().isEmpty() }
    }

    @Test
    fun deleteOnlyOwnPostsWhereNotAdmin() {
        backend.feed.post(resident, 2, "他的")
        backend.feed.post(manager, 2, "我的")
        openFeed(2)
        waitForFeed("我的", "他的")
        // In village 2 the administrator flag is false, so only the manager's own post shows
        // delete.
        assertEquals(View.VISIBLE, view("我的", R.id.item_friend_circle_tv_delete).visibility)
        assertEquals(View.GONE, view("他的", R.id.item_friend_circle_tv_delete).visibility)
    }

    @Test
    fun imageOpensViewerAndBackClosesItFirst() {
        // Encodes a real 7×5 PNG, because the viewer's loader decodes the served bytes into a
        // Bitmap.
        val png = java.io.ByteArrayOutputStream().also {
            javax.imageio.ImageIO.write(java.awt.image.BufferedImage(7, 5, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", it)
        }.toByteArray()
        val url = backend.store("p.png", png)
        backend.feed.post(resident, 1, "有图", listOf(url))
        openFeed()
        waitForFeed("有图", seed)
        row("有图").findViewById<NineGridView>(R.id.item_friend_circle_nine_grid).imageViews[0].performClick()
        val watcher = screen.findViewById<ImageWatcher>(R.id.neighborhood_image_watcher)
        assertEquals(View.VISIBLE, watcher.visibility)
        var loaded: android.graphics.Bitmap? = null
        val feed = (screen as MainActivity).supportFragmentManager.findFragmentByTag("main_tab_2") as Neighborhood2Fragment
        // Calls the fragment's loader directly to check that the stored URL yields a bitmap.
        feed.load(screen, url, object : ImageWatcher.LoadCallback {
            override fun onResourceReady(resource: android.graphics.Bitmap) { loaded = resource }
            override fun onLoadStarted(placeholder: android.graphics.drawable.Drawable?) {}
            override fun onLoadFailed(errorDrawable: android.graphics.drawable.Drawable?) {}
        })
        waitFor("image") { loaded != null }
        // The first back press only closes the viewer; the second one finishes the activity.
        screen.onBackPressed()
        assertEquals(View.GONE, watcher.visibility)
        assertFalse(screen.isFinishing)
        screen.onBackPressed()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun myPostsShowsOnlyOwnWithLikeCommentDelete() {
        backend.feed.post(manager, 1, "我的")
        // My posts lists only the manager's posts in the current village, so the post in village 2
        // is left out.
        backend.feed.post(manager, 2, "别的小区")
        openMyPosts()
        waitForFeed("我的")
        view("我的", R.id.item_friend_circle_tv_praise).performClick()
        waitFor("liked") { view("我的", R.id.item_friend_circle_tv_praise_names).text.toString() == "\u2665 王经理" }
        view("我的", R.id.item_friend_circle_tv_comment).performClick()
        sendComment("自己评论")
        waitFor("comment") { comments("我的") == listOf("王经理：自己评论") }
        row("我的").findViewById<LinearLayout>(R.id.item_friend_circle_ll_comments).getChildAt(0).performClick()
        confirm("确定要删除该条评论？")
        waitFor("comment deleted") { comments("我的").isEmpty() }
        view("我的", R.id.item_friend_circle_tv_delete).performClick()
        confirm("确定要删除该条心情？")
        waitFor("deleted") { rows().isEmpty() }
        // A status other than 200 ends the pull-to-refresh and shows the error row.
        EasySharedPreferences.load(VillageBean::class.java).apply { villageId = 9; apply() }
        // Setting isRefreshing by hand lets the wait below prove that onRefresh's answer turns it
        // off again.
        val refresh = screen.findViewById<SwipeRefreshLayout>(R.id.swpie_refresh_layout)
        refresh.isRefreshing = true
        (screen as MyCircleActivity).onRefresh()
        waitFor("error row") { !refresh.isRefreshing && rows().isEmpty() && showsNetworkError(list) }
        // Once a load works again, the empty list shows the empty view.
        EasySharedPreferences.load(VillageBean::class.java).apply { villageId = 1; apply() }
        refresh.isRefreshing = true
        (screen as MyCircleActivity).onRefresh()
        waitFor("empty view") { !refresh.isRefreshing }
        assertFalse(showsNetworkError(list))
        // Only the manager's deleted post is gone from the backend; the seeded post and the post
        // in village 2 remain.
        assertEquals(listOf(seed, "别的小区"), backend.feed.posts.map { it.content })
    }

    @Test
    fun dataCenterMapsServerPostsAndSpans() {
        val context = RuntimeEnvironment.getApplication()
        // GregorianCalendar months are zero-based, so 4 is May. The value should format as
        // 2020-05-01 08:30 in the default time zone.
        val millis = java.util.GregorianCalendar(2020, 4, 1, 8, 30).timeInMillis
        val json = """{"uuid":"u1","content":"hi","createTime":"$millis","nickName":"甲","avatar":"a.png",
            "images":[{"imgPath":"p","url":"http://x/p"}],"isLike":true,"likeUsers":["甲","乙"],
            "commentList":[{"uuid":"c1","content":"好","nickName":"乙","userId":"2","repliedName":"甲","repliedId":"1"}]}"""
        // createTime arrives as epoch milliseconds in a string and comes out formatted. Image
        // URLs, like names and comments become fields and spans.
        val bean = DataCenter.makeFriendCircleBeans(context, listOf(com.google.gson.Gson().fromJson(json, ResultFriendCircle::class.java))).single()
        assertEquals(listOf("u1", "甲", "a.png", "hi", "2020-05-01 08:30", "http://x/p"),
            listOf(bean.uuid, bean.userBean.userName, bean.userBean.userAvatarUrl, bean.content, bean.createTime, bean.imageUrls.single()))
        assertTrue(bean.isLike)
        // The praise span puts the liker names after a heart, joined by a full-width comma. A
        // comment with a repliedName renders as commenter, reply word, target, colon and text.
        assertEquals("\u2665 甲，乙", bean.praiseSpan.toString())
        assertEquals("乙 回复 甲：好", bean.commentBeans.single().commentSpan.toString())
        assertEquals("c1" to "2", bean.commentBeans.single().let { it.uuid to it.userId })
        // A createTime that is not a number is kept as given.
        val plain = DataCenter.makeFriendCircleBeans(context, listOf(ResultFriendCircle().apply { createTime = "刚刚" })).single()
        assertEquals("刚刚", plain.createTime)
        // An empty likes list gives no span at all, and a null reply target leaves out the reply
        // part.
        assertNull(SpanUtils.makePraiseSpan(context, emptyList<PraiseBean>()))
        assertEquals("乙：好", SpanUtils.makeCommentSpan(context, "乙", null, "好").toString())
    }
}

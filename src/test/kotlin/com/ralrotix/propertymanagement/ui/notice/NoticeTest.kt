/*
 * Tests the notice list, notice details and the three-step publish flow reached from
 * MainActivity's notices tab, against BackendTest's in-memory backend. openNotices signs in,
 * switches tabs and waits until the village name has loaded and the list holds exactly the
 * village-1 notices, so every test starts from a known list. Before any view holder is looked up,
 * layout() measures the RecyclerView at a fixed size. choose() finds the newest showing
 * MaterialDialog with a given title and clicks one of its rows the same way. The publish tests
 * move through the steps with click(), which idles the main looper after each click so fragment
 * changes and posted work finish before the next check.
 */
package com.ralrotix.propertymanagement.ui.notice

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import backend.Notice
import cn.bingoogolapple.photopicker.activity.BGAPhotoPickerActivity
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.ralrotix.propertymanagement.BackendTest
import com.ralrotix.propertymanagement.R
import com.haoge.easyandroid.easy.EasySharedPreferences
import com.ralrotix.propertymanagement.bean.VillageBean
import com.ralrotix.propertymanagement.ui.MainActivity
import com.ralrotix.propertymanagement.ui.home.HomeFragment
import com.ralrotix.propertymanagement.ui.neighborhood.widgets.NineGridView
import com.zhy.view.flowlayout.TagFlowLayout
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

class NoticeTest : BackendTest() {
    private lateinit var main: MainActivity
    /**
     * Looked up on each access, so it follows whichever fragment the manager currently holds under
     * main_tab_1.
     */
    private val list get() = main.supportFragmentManager.findFragmentByTag("main_tab_1") as NoticeFragment
    private val rv get() = list.view!!.findViewById<RecyclerView>(R.id.noticeFragment_rl_rv)

    private fun openNotices(): NoticeFragment {
        signIn()
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.main_rb_notice).performClick()
        waitFor("village") { main.findViewById<TextView>(R.id.home_rl_tv_villageInfo).text.toString() == "阳光小区" }
        waitFor("notices") { list.data.size == backend.notices.notices.count { it.vid == 1 } }
        return list
    }

    private fun layout(rv: RecyclerView) {
        // AT_MOST 50000 lets the list grow to its full content, so every item gets a view holder
        // and the end of the list is reached. In the paging test, that is what brings the second
        // page.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(50000, View.MeasureSpec.AT_MOST))
        rv.layout(0, 0, 1080, rv.measuredHeight)
    }

    private fun clickItem(rv: RecyclerView, position: Int) {
        layout(rv)
        // The !! fails the test if that position has no bound holder.
        rv.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    /** Picks an item of the shown single-choice dialog with that title. */
    private fun choose(title: String, position: Int) {
        waitFor(title) { dialog(title) != null }
        clickItem(dialog(title)!!.recyclerView, position)
    }

    /**
     * Takes the newest dialog that is still showing with that title, since earlier pickers with
     * the same title may remain in the shadow's list.
     */
    private fun dialog(title: String) = ShadowDialog.getShownDialogs().filterIsInstance<MaterialDialog>()
        .lastOrNull { it.isShowing && it.titleView?.text?.toString() == title }

    private fun details(id: Int) = Robolectric.buildActivity(NoticeDetailsActivity::class.java,
        Intent(main, NoticeDetailsActivity::class.java).putExtra("id", id)).setup().get()

    @Test
    fun noticesArePagedRefreshedAndShowEmptyAndErrorViews() {
        val fragment = openNotices()
        assertEquals(listOf("电梯检修", "停水通知"), fragment.data.map { it.title })
        // Ten new village-1 notices make a full first page, newest first, so the last one added
        // leads. The two older notices then arrive as page 2, for 12 in all.
        repeat(10) { backend.notices.notices += Notice(backend.nextId(), 1, "通知$it", "内容$it", 0, "1,", "", "王经理") }
        fragment.onRefresh()
        waitFor("first page") { fragment.data.size == 10 && fragment.data[0].title == "通知9" }
        layout(rv)
        waitFor("second page") { fragment.data.size == 12 }
        assertEquals("停水通知", fragment.data.last().title)
        layout(rv)
        assertEquals(12, rv.adapter.itemCount)

        // With no notices the first row is the empty view and not the error row with retry.
        backend.notices.notices.clear()
        fragment.onRefresh()
        waitFor("empty list") { fragment.data.isEmpty() }
        layout(rv)
        assertTrue(rv.getChildAt(0).findViewById<View>(R.id.retry) == null)
    }

    @Test
    fun refusedListShowsTheErrorView() {
        signIn()
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor("village") { main.findViewById<TextView>(R.id.home_rl_tv_villageInfo).text.toString() == "阳光小区" }
        // With village 9 the backend refuses the list. The toast shows its message, and the first
        // row is the error view with a retry button.
        EasySharedPreferences.load(VillageBean::class.java).apply { villageId = 9; apply() }
        main.findViewById<View>(R.id.main_rb_notice).performClick()
        waitForToast("小区不存在")
        layout(rv)
        assertTrue(rv.getChildAt(0).findViewById<View>(R.id.retry) != null)
        // Once a load works, an empty list shows the empty view.
        EasySharedPreferences.load(VillageBean::class.java).apply { villageId = 1; apply() }
        backend.notices.notices.clear()
        list.onRefresh()
        waitFor("no notices") { list.data.isEmpty() && !showsNetworkError(rv) }
    }

    @Test
    fun noticeIsReadWithItsImagesAndDeleted() {
        val image = byteArrayOf(1, 2, 3, 4)
        backend.store("notice/a.jpg", image)
        val notice = Notice(backend.nextId(), 1, "消防检查", "周五消防检查", 0, "1,", "notice/a.jpg,", "王经理")
        backend.notices.notices += notice
        openNotices()
        // Clicking a notice starts details for a result with REQ_NOTICE_DETAILS and the notice's
        // id as an extra.
        clickItem(rv, 0)
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(REQ_NOTICE_DETAILS, started.requestCode)
        assertEquals(notice.id, started.intent.getIntExtra("id", 0))

        // Details are built from a fresh Intent that carries only the id.
        val details = details(notice.id)
        waitFor("details") { details.findViewById<TextView>(R.id.noticeDetails_tv_title).text.toString() == "消防检查" }
        assertEquals("周五消防检查", details.findViewById<TextView>(R.id.noticeDetails_tv_content).text.toString())
        // The image field is a list of paths, each ending in a comma; one path gives one grid
        // item.
        assertEquals(1, details.findViewById<NineGridView>(R.id.noticeDetails_nine_grid_view).adapter.count)
        val client = OkHttpClient()
        // Fetches the image through the backend's download URL with path and type parameters and
        // checks the stored bytes come back unchanged.
        val served = client.newCall(Request.Builder().url("http://mjbase.example/ci/user/img/dl?path=notice/a.jpg&type=2").build()).execute()
        assertArrayEquals(image, served.body()!!.bytes())

        // The top bar's right menu deletes after confirmation. Success finishes with RESULT_OK,
        // and handing that result back makes the list reload to its two original notices.
        details.findViewById<View>(R.id.noticeDetails_top_layout).findViewById<View>(R.id.tv_rightmenu).performClick()
        waitForDialog("确认删除本条通知公告").getActionButton(DialogAction.POSITIVE).performClick()
        waitForToast("删除成功")
        assertTrue(details.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(details).resultCode)
        assertTrue(backend.notices.notices.none { it.id == notice.id })
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null)
        waitFor("list without it") { list.data.size == 2 }

        // Opening the deleted id again shows a not-found toast, and a delete attempt reports the
        // backend's not-found message after the failure prefix.
        val missing = details(notice.id)
        waitForToast("通知公告不存在")
        missing.findViewById<View>(R.id.noticeDetails_top_layout).findViewById<View>(R.id.tv_rightmenu).performClick()
        waitForDialog("确认删除本条通知公告").getActionButton(DialogAction.POSITIVE).performClick()
        waitForToast("删除失败：通知公告不存在")
    }

    private fun openPublish(): NoticePublishActivity {
        openNotices()
        list.view!!.findViewById<View>(R.id.img_publish).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(NoticePublishActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(NoticePublishActivity::class.java, intent).setup().get()
    }

    private fun NoticePublishActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        // Idling after each click runs the fragment transactions and posted work the click queued,
        // so the next step's views exist.
        shadowOf(Looper.getMainLooper()).idle()
    }
    private fun NoticePublishActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun NoticePublishActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    @Test
    fun personalNoticeIsPublishedToThePeopleOfAHouse() {
        val publish = openPublish()
        // Each picker depends on the level above it, so asking for units before a building only
        // shows a toast.
        publish.click(R.id.step1_layout_personal)
        publish.click(R.id.noticePublish_step1_btn_next)
        assertEquals("个人接收", publish.text(R.id.noticePublishStep2_tv_type))
        publish.click(R.id.notice_personal_layout_unit)
        waitForToast("请先选择小区楼栋")
        publish.click(R.id.notice_personal_layout_building)
        choose("请选择小区楼栋", 0)
        publish.click(R.id.notice_personal_layout_unit)
        choose("请选择楼栋单元", 0)
        publish.click(R.id.notice_personal_layout_floor)
        choose("请选择单元楼层", 0)
        publish.click(R.id.notice_personal_layout_house)
        choose("请选择楼层房间", 0)
        assertEquals(listOf("1栋", "1单元", "1层", "101室"), listOf(R.id.notice_personal_tv_building,
            R.id.layout_personal_tv_unit, R.id.layout_personal_tv_floor, R.id.layout_personal_tv_house).map { publish.text(it) })
        val persons = publish.findViewById<TagFlowLayout>(R.id.layout_personal_tl_persons)
        waitFor("persons") { persons.childCount == 2 }
        // The same house picked again, now with nobody found there, keeps no stale tags.
        val people = backend.notices.residents.remove(10011101)!!
        publish.click(R.id.notice_personal_layout_house)
        choose("请选择楼层房间", 0)
        waitFor("no persons") { persons.childCount == 0 }
        backend.notices.residents[10011101] = people
        publish.click(R.id.notice_personal_layout_house)
        choose("请选择楼层房间", 0)
        waitFor("persons again") { persons.childCount == 2 }
        publish.click(R.id.noticePublish_step2_btn_next)
        waitForToast("请先选择发送目标")
        // Both tags are selected; without a selection step 2 refuses to go on.
        persons.getChildAt(0).performClick()
        persons.getChildAt(1).performClick()
        publish.click(R.id.noticePublish_step2_btn_next)

        // Step 3 shows the chosen house path and then the selected names, each followed by a
        // space.
        assertEquals("1栋-1单元-1层-101室\n李住户 张三 ", publish.text(R.id.noticePublish_step3_tv_details))
        assertEquals("阳光小区", publish.text(R.id.noticePublish_step3_tv_target))
        publish.click(R.id.noticePublish_btn_submit)
        waitForToast("请输入通知公告标题")
        publish.type(R.id.notice_et_title, "入户检查")
        publish.click(R.id.noticePublish_btn_submit)
        waitForToast("请输入通知公告内容")
        publish.type(R.id.noticePublish_et_content, "明天上门检查燃气")
        publish.click(R.id.noticePublish_btn_submit)
        waitForToast("发布成功")
        assertTrue(publish.isFinishing)
        val notice = backend.notices.notices.last()
        // Personal notices are stored with type 1, a target whose entries each end in a comma, and
        // an empty adj because no photo was added.
        assertEquals(listOf("入户检查", "明天上门检查燃气", 1, "2,31,", 1, ""), listOf(notice.title, notice.content, notice.type, notice.target, notice.vid, notice.adj))

        list.onRefresh()
        waitFor("new notice listed") { list.data.firstOrNull()?.title == "入户检查" }
        (main.supportFragmentManager.findFragmentByTag("main_tab_0") as HomeFragment).queryNotice()
        waitFor("newest on home") { main.findViewById<TextView>(R.id.home_rl_tv_notice).text.toString() == "明天上门检查燃气" }
    }

    @Test
    fun unitNoticeWithImagesGoesAsMultipart() {
        val publish = openPublish()
        // Going on without choosing anything in step 1 gives unit reception.
        publish.click(R.id.noticePublish_step1_btn_next)
        assertEquals("单元接收", publish.text(R.id.noticePublishStep2_tv_type))
        publish.click(R.id.notice_unit_layout_building)
        // Index 1 in each picker picks the second building and the second unit. Step 2 refuses to
        // go on until a unit is chosen.
        choose("请选择小区楼栋", 1)
        publish.click(R.id.noticePublish_step2_btn_next)
        waitForToast("请先选择发送目标")
        publish.click(R.id.notice_unit_layout_unit)
        choose("请选择楼栋单元", 1)
        publish.click(R.id.noticePublish_step2_btn_next)
        assertEquals("2栋-2单元", publish.text(R.id.noticePublish_step3_tv_details))

        val photo = File(RuntimeEnvironment.getApplication().cacheDir, "p1.jpg").apply { writeBytes(byteArrayOf(9, 8, 7)) }
        // The photo selection is fed straight to step 3's onActivityResult with request code 100,
        // in the form the picker returns it.
        publish.stepPublish3Fragment.onActivityResult(100, Activity.RESULT_OK, Intent()
            .putStringArrayListExtra("EXTRA_SELECTED_PHOTOS", arrayListOf(photo.absolutePath)))
        publish.type(R.id.notice_et_title, "单元停电")
        publish.type(R.id.noticePublish_et_content, "2单元周三停电")
        publish.click(R.id.noticePublish_btn_submit)
        waitForToast("发布成功")
        val notice = backend.notices.notices.last()
        // Unit notices are stored with type 0. adj holds the uploaded file's key in backend.files,
        // and its bytes match the photo sent as multipart.
        assertEquals(listOf("单元停电", 0, "10022,"), listOf(notice.title, notice.type, notice.target))
        assertArrayEquals(byteArrayOf(9, 8, 7), backend.files[notice.adj])
    }

    @Test
    fun announcementGoesToPhonesOrDevices() {
        val publish = openPublish()
        publish.click(R.id.step1_layout_affiche)
        publish.click(R.id.noticePublish_step1_btn_next)
        assertEquals("公告", publish.text(R.id.noticePublishStep2_tv_type))
        // Choosing devices hides the photo control on step 3. Back returns to step 2, where phones
        // are chosen instead.
        publish.click(R.id.notice_affiche_tv_device)
        publish.click(R.id.noticePublish_step2_btn_next)
        assertEquals("设备", publish.text(R.id.noticePublish_step3_tv_target))
        assertEquals(View.GONE, publish.findViewById<View>(R.id.noticePublish_add_photos).visibility)
        publish.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        publish.click(R.id.notice_affiche_tv_mobile)
        publish.click(R.id.noticePublish_step2_btn_next)
        assertEquals("手机", publish.text(R.id.noticePublish_step3_tv_target))
        publish.type(R.id.notice_et_title, "年终公告")
        publish.type(R.id.noticePublish_et_content, "感谢各位业主")
        publish.click(R.id.noticePublish_btn_submit)
        waitForToast("发布成功")
        // Announcements are stored with type 2 and the chosen channel as target.
        assertEquals(listOf(2, "1"), backend.notices.notices.last().let { listOf(it.type, it.target) })
        // The system re-creates both steps, and the restored step 2 still goes on.
        val again = Robolectric.buildActivity(NoticePublishActivity::class.java).setup()
            .apply { get().click(R.id.step1_layout_affiche); get().click(R.id.noticePublish_step1_btn_next) }.recreate().get()
        assertEquals(1, again.supportFragmentManager.fragments.count { it is NoticePublish1Fragment })
        again.click(R.id.noticePublish_step2_btn_next)
        assertEquals("手机", again.text(R.id.noticePublish_step3_tv_target))
    }
}

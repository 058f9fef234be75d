/*
 * Tests the repair-report screens against the test backend. These are the list with its all, state
 * and my-repairs views, the details screen where a report is grabbed and completed, and the
 * screens that choose a village's repair types. add() seeds extra reports into backend.repairs,
 * and tab() selects a page and waits until its contents match the expected list in order. row()
 * lays a RecyclerView out at a fixed large size so that every row, the load-more footer included,
 * binds. The tests change reports directly through `seeded`, then refresh or reopen screens to see
 * the change.
 */
package com.ralrotix.propertymanagement.ui.home.repairs

import android.app.Activity
import android.content.Intent
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import backend.Account
import backend.Backend
import ch.ielse.view.imagewatcher.ImageWatcher
import com.ralrotix.propertymanagement.BackendTest
import com.ralrotix.propertymanagement.R
import com.ralrotix.propertymanagement.ui.home.RepairsManagerActivity
import com.ralrotix.propertymanagement.ui.home.RepairsTypeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

class RepairsTest : BackendTest() {
    /**
     * A second worker account, used to stand for reports taken by someone other than the signed-in
     * manager.
     */
    private val other = Account(9, "zhang", "", "13800000009", "张师傅", listOf("property"))
    /**
     * Read through a getter, so it always reaches the current backend's list.
     */
    private val seeded get() = backend.repairs.reports
    /**
     * Kept so a test can take the list activity through pause, stop and destroy while a load is
     * still under way.
     */
    private lateinit var controller: ActivityController<RepairsActivity>

    private fun add(content: String, status: String, worker: Account? = null) =
        backend.repairs.report(1, "4", content, status = status).also { it.worker = worker }

    /** The list screen as the home tile (no extra) or the user page's my-repairs row (data=true) starts it. */
    private fun repairs(mine: Boolean = false): RepairsActivity {
        signIn()
        // Only the my-repairs entry carries the "data" extra; without it the all view opens.
        val intent = Intent().apply { if (mine) putExtra("data", true) }
        return Robolectric.buildActivity(RepairsActivity::class.java, intent).setup().also { controller = it }.get()
    }

    /** Shows tab i and waits until its list reads as expected. */
    private fun tab(a: RepairsActivity, i: Int, vararg expected: String): RepairsFragment {
        a.findViewById<ViewPager>(R.id.repairs_rl_vp_list).currentItem = i
        val f = a.fragments[i]
        // The tab matches only when the contents are equal and in the same order, so every
        // expected list also pins the sort.
        waitFor("tab $i ${expected.toList()}") { f.data.map { it.content } == expected.toList() }
        return f
    }

    /** Lays the list out tall enough to bind every row (and the load-more footer); gives row i. */
    private fun row(rv: RecyclerView, i: Int): View {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 20000)
        // The exact 1080 by 20000 specs bind every position; an unbound position makes the !!
        // throw.
        return rv.findViewHolderForAdapterPosition(i)!!.itemView
    }

    private fun list(f: RepairsFragment) = f.view!!.findViewById<RecyclerView>(R.id.repairsFragment_rl_rv)

    private fun details(uuid: String) = Robolectric.buildActivity(RepairsDetailsActivity::class.java,
        Intent().putExtra("uuid", uuid)).setup().get()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun browseByStateWithPagingAndRefresh() {
        add("电梯异响", "processing", other)
        add("路灯坏了", "processed", backend.account("manager"))
        // The ten new reports come back newest first, so the first page reads 报修10 down to 报修1.
        val bulk = (1..10).map { add("报修$it", "init").content }.reversed()
        val a = repairs()
        val all = tab(a, 0, *bulk.toTypedArray())
        // The load-more footer asks for page 2, the last one.
        row(list(all), 10)
        // Page 2 appends the two seeded-here reports, then the three reports the backend starts
        // with: fifteen in all.
        val everything = (bulk + listOf("路灯坏了", "电梯异响", "下水道堵了", "单元门关不上", "厨房水管漏水")).toTypedArray()
        tab(a, 0, *everything)
        // After the last page a refresh brings the load-more footer back.
        all.onRefresh()
        tab(a, 0, *bulk.toTypedArray())
        row(list(all), 10)
        tab(a, 0, *everything)
        // The init tab lists only the ten new reports, all in the init state.
        assertTrue(tab(a, 1, *bulk.toTypedArray()).data.all { it.status == "init" })
        val processing = tab(a, 2, "电梯异响")
        tab(a, 3, "路灯坏了")

        seeded.first { it.content == "单元门关不上" }.apply { status = "processing"; worker = other }
        processing.onRefresh()
        // Once 单元门关不上 is set to processing, a refresh lists it after 电梯异响.
        tab(a, 2, "电梯异响", "单元门关不上")

        // A refused load shows the error view; once a load works, an empty list shows the empty view.
        val done = tab(a, 3, "路灯坏了")
        // Keyed by endpoint path, the failing entry makes the list query refuse with the message
        // shown in the toast.
        backend.failing["propertyRepairReport/findIndexRepairReport"] = Backend.refusal("查询失败")
        seeded.first { it.content == "路灯坏了" }.status = "processing"
        done.onRefresh()
        waitForToast("查询失败")
        backend.failing.clear()
        done.onRefresh()
        // Moving 路灯坏了 out of the processed state leaves this tab empty once loads work again.
        waitFor("empty") { done.data.isEmpty() }
        // Row 0 is then the empty view, which has no retry view, unlike the error view.
        assertNull(row(list(done), 0).findViewById<View>(R.id.retry))
    }

    @Test
    fun myRepairsListsOnlyTheReportsThisWorkerTook() {
        val me = backend.account("manager")
        seeded.first { it.content == "厨房水管漏水" }.apply { status = "processing"; worker = me }
        add("电梯异响", "processing", other)
        add("路灯坏了", "processed", me)
        val a = repairs(mine = true)
        // The worker's own tab lists only the reports where this account is the worker, whatever
        // their state.
        tab(a, 0, "路灯坏了", "厨房水管漏水")
        // Only the first tab is the worker's own; the state tabs list the whole village.
        val processing = tab(a, 2, "电梯异响", "厨房水管漏水")
        // Pulled to refresh, then left before the answer comes: the answer finds no view.
        seeded.removeAll { it.status == "processing" }
        processing.onRefresh()
        controller.pause().stop().destroy()
        // The destroyed screen's fragment still takes the late answer into its data.
        waitFor("the answer after leaving") { processing.data.isEmpty() }
    }

    @Test
    fun grabAndCompleteAReport() {
        val a = repairs()
        val f = tab(a, 0, "下水道堵了", "单元门关不上", "厨房水管漏水")
        // Position 2 is 厨房水管漏水 in the tab order above.
        row(list(f), 2).performClick()
        // The details screen is built from the intent the row click started.
        val d = Robolectric.buildActivity(RepairsDetailsActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        waitFor("details") { d.text(R.id.repairsDetails_tv_content) == "厨房水管漏水" }
        assertEquals("阳光小区1栋101", d.text(R.id.repairsDetails_tv_address))
        assertEquals("李住户", d.text(R.id.repairsDetails_tv_contact))
        assertEquals("水电维修", d.text(R.id.repairsDetails_tv_type))
        d.findViewById<View>(R.id.repairsDetails_iv_img1).performClick()
        val watcher = d.findViewById<ImageWatcher>(R.id.repairsDetails_image_watcher)
        assertTrue(watcher.visibility == View.VISIBLE)
        // The tapped first photo opens the viewer on the first of two pages.
        assertEquals(0, (watcher.getChildAt(0) as ViewPager).currentItem)
        // The counter reads "1 / 2", showing the viewer holds both photos and starts on the first.
        assertEquals("1 / 2", (watcher.getChildAt(1) as TextView).text.toString())

        val report = seeded.first { it.content == "厨房水管漏水" }
        d.findViewById<View>(R.id.repairsDetails_btn_grab).performClick()
        waitFor("processing panel") { d.shown(R.id.repairsDetails_rl_processing) }
        assertEquals("processing", report.status)
        // Grabbing makes the signed-in manager the worker and sets the status to processing.
        assertEquals("manager", report.worker?.username)
        assertTrue(!d.shown(R.id.repairsDetails_rl_init))

        d.findViewById<View>(R.id.repairsDetails_btn_complete).performClick()
        // Completing without a reply is refused.
        waitForToast("回复信息不能为空")
        d.findViewById<EditText>(R.id.repairsDetails_et_reply).setText("已更换水管")
        d.findViewById<View>(R.id.repairsDetails_btn_complete).performClick()
        waitFor("processed panel") { d.shown(R.id.repairsDetails_rl_processed) }
        assertEquals("processed", report.status)
        // Completing stores the reply, moves the report to processed and fills the result panel.
        assertEquals("处理结果：已更换水管", d.text(R.id.repairsDetails_tv_result))
        assertEquals("经 办 员：王经理", d.text(R.id.repairsDetails_tv_agent))
        d.findViewById<View>(R.id.repairsDetails_tv_replyPhoneCall).performClick()
        // The phone link on the processed panel starts a dial intent.
        assertEquals("tel:13800000001", shadowOf(d).nextStartedActivity.dataString)
        assertTrue(!d.shown(R.id.repairsDetails_rl_processing))
    }

    @Test
    fun cancelledRowsStayClosedAndOrdersTakenElsewhereAreRefused() {
        val a = repairs()
        row(list(tab(a, 0, "下水道堵了", "单元门关不上", "厨房水管漏水")), 0).performClick()
        // 下水道堵了 is cancelled, so the tap shows a toast and starts no screen.
        waitForToast("当前报修用户已取消")
        assertNull(shadowOf(a).nextStartedActivity)

        // Someone else grabs the order while it is open here.
        val door = seeded.first { it.content == "单元门关不上" }
        val d = details(door.uuid)
        waitFor("init panel") { d.shown(R.id.repairsDetails_rl_init) }
        // The change lands after the init panel is showing, so the screen still offers the grab.
        door.apply { status = "processing"; worker = other }
        d.findViewById<View>(R.id.repairsDetails_btn_grab).performClick()
        waitForToast("该报修已被处理")
        // The refused grab leaves the other worker in place.
        assertEquals("张师傅", door.worker?.nickName)

        // Another worker's order cannot be completed here.
        val d2 = details(door.uuid)
        // A fresh details screen opened on the same report shows the processing panel, because the
        // report is now in progress.
        waitFor("processing panel") { d2.shown(R.id.repairsDetails_rl_processing) }
        d2.findViewById<EditText>(R.id.repairsDetails_et_reply).setText("修好了")
        d2.findViewById<View>(R.id.repairsDetails_btn_complete).performClick()
        waitForToast("这不是您接的单")
        // The refused completion leaves the status at processing.
        assertEquals("processing", door.status)
    }

    @Test
    fun adminChangesTheVillageRepairTypes() {
        signIn()
        val m = Robolectric.buildActivity(RepairsManagerActivity::class.java).setup().get()
        // The village's types end with the 增改类型 entry, which opens the type picker.
        waitFor("village types") { m.data.map { it.name } == listOf("水电维修", "门窗维修", "管道疏通", "增改类型") }
        row(m.findViewById(R.id.ll_rv_repairsChecked), 3).performClick()
        // A cancelled picker changes nothing, and tapping the entry again opens a new picker.
        shadowOf(m).receiveResult(shadowOf(m).nextStartedActivity, Activity.RESULT_CANCELED, null)
        row(m.findViewById(R.id.ll_rv_repairsChecked), 3).performClick()
        val intent = shadowOf(m).nextStartedActivity
        val t = Robolectric.buildActivity(RepairsTypeActivity::class.java, intent).setup().get()
        waitFor("all types") { t.data.size == 5 }
        // Five types exist, and the picker starts with the village's current three selected.
        assertEquals(listOf("1", "2", "3"), t.data.filter { it.selected }.map { it.type })
        val rv = t.findViewById<RecyclerView>(R.id.rl_rv_repairTypes)
        row(rv, 0).performClick()
        // Tapping row 0 drops type 1 and tapping row 3 adds type 4, so 1,2,3 becomes 2,3,4.
        row(rv, 3).performClick()
        t.findViewById<View>(R.id.repairs_rl_btn_umbit).performClick()
        waitForToast("修改成功")
        // The backend stores the new list under key 1 of villageTypes.
        assertEquals(listOf("2", "3", "4"), backend.repairs.villageTypes[1])
        assertEquals(Activity.RESULT_OK, shadowOf(t).resultCode)
        assertTrue(t.isFinishing)

        shadowOf(m).receiveResult(intent, Activity.RESULT_OK, null)
        // After the OK result the manager screen reloads: type 4 (电梯维修) joins and the entry stays
        // last.
        waitFor("new village types") { m.data.map { it.name } == listOf("门窗维修", "管道疏通", "电梯维修", "增改类型") }
    }
}

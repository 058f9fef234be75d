/*
 * Tests the complaints-and-advice screens against the test backend. The list has an all tab, an
 * unreplied tab and a replied tab. The tests cover paging, refresh, choosing the list by village,
 * leaving the screen during a load, and the details screen with its image grid and reply form.
 * rows() lays a tab's RecyclerView out in full and turns each row into "message/reply state", so
 * whole lists are compared as strings. The tests change backend.advice directly, then refresh a
 * tab or reopen one to check that the screens follow.
 */
package com.ralrotix.propertymanagement.ui.home.complaint_and_advice

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import ch.ielse.view.imagewatcher.ImageWatcher
import com.ralrotix.propertymanagement.BackendTest
import com.ralrotix.propertymanagement.R
import com.ralrotix.propertymanagement.ui.neighborhood.widgets.NineGridView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class AdviceTest : BackendTest() {
    /** Opens the list as the home tile 投诉建议 does. */
    private fun openList() = Robolectric.buildActivity(ComplaintAndAdviceActivity::class.java,
        Intent()).setup().get()

    private fun ComplaintAndAdviceActivity.tab(i: Int): ComplaintAndAdviceFragment {
        // currentItem picks the tab, and the fragment comes from the activity's list at the same
        // index.
        findViewById<android.support.v4.view.ViewPager>(R.id.complaintAndAdvice_rl_vp_list).currentItem = i
        return fragments[i]
    }

    private fun ComplaintAndAdviceFragment.list() = view!!.findViewById<RecyclerView>(R.id.complaintAndAdvice_rl_rv)

    /** The rows the list shows: message and reply state. */
    private fun ComplaintAndAdviceFragment.rows(): List<String> {
        val rv = list()
        // The tall layout binds every row and the load-more footer; binding the footer asks for
        // the next page.
        rv.measure(0, 0); rv.layout(0, 0, 480, 20000)
        // Only rows that have a synopsis view are kept, so the footer never reaches the strings.
        return (0 until rv.childCount).map { rv.getChildAt(it) }.filter { it.findViewById<View>(R.id.repairStateItem_tv_synopsis) != null }
            .map { it.findViewById<TextView>(R.id.repairStateItem_tv_synopsis).text.toString() + "/" +
                it.findViewById<TextView>(R.id.repairStateItem_tv_type).text }
    }

    @Test
    fun browsesByStatusWithPagingAndRefresh() {
        signIn("manager", villageId = 1)
        val activity = openList()
        val all = activity.tab(0)
        waitFor("first page") { all.data.size == 10 }
        assertEquals("意见1/未回复", all.rows().first())
        // The all tab holds twelve items, ten from the first page and two from the page the footer
        // fetched.
        waitFor("second page, asked for by the footer") { all.data.size == 12 }
        assertEquals(12, all.rows().size)

        val unreplied = activity.tab(1)
        // 8 unreplied plus 4 replied make up the twelve.
        waitFor("未回复") { unreplied.data.size == 8 }
        assertTrue(unreplied.rows().all { it.endsWith("/未回复") })
        val replied = activity.tab(2)
        waitFor("已回复") { replied.data.size == 4 }
        // In village 1 every third item is replied.
        assertEquals(listOf("意见3/已回复", "意见6/已回复", "意见9/已回复", "意见12/已回复"), replied.rows())

        backend.advice.advices.first { it.message == "意见2" }.reply = "好"
        replied.onRefresh()
        // Giving 意见2 a reply moves it into this tab after the refresh, taking it from 4 to 5 and
        // placing it ahead of 意见3.
        waitFor("refreshed") { replied.data.size == 5 }
        assertEquals("意见2/已回复", replied.rows().first())
        // Clearing every reply is the step that leaves the replied tab empty at the end of the
        // inherited refusedThenEmpty check.
        refusedThenEmpty("advice", { replied.list() }, { replied.onRefresh() },
            { backend.advice.advices.forEach { it.reply = null } }) { replied.data.isEmpty() }
        activity.tab(0).onRefresh()
        // A refresh resets the all tab to its first page of ten.
        waitFor("refreshed") { all.data.size == 10 }
        // rows() lays the footer out again, which shows that paging starts over after a refresh.
        all.rows()
        waitFor("paging again") { all.data.size == 12 }
    }

    @Test
    fun villageChoosesTheList() {
        signIn("manager", villageId = 2)
        val controller = Robolectric.buildActivity(ComplaintAndAdviceActivity::class.java, Intent()).setup()
        val all = controller.get().tab(0)
        // Village 2 sees only its own single item, so the village picks the list.
        waitFor("list") { all.data.size == 1 }
        assertEquals(listOf("绿地花园的投诉/未回复"), all.rows())

        // Pulled to refresh, then left before the answer comes: the answer finds no view.
        backend.advice.advices.removeAll { it.villageId == 2 }
        all.onRefresh()
        // The activity is destroyed before the backend's answer is handled.
        controller.pause().stop().destroy()
        // The late answer is still applied to the fragment's data even though its views are gone.
        waitFor("the answer after leaving") { all.data.isEmpty() }
    }

    @Test
    fun readsOneWithImagesAndReplies() {
        signIn("manager", villageId = 1)
        val list = openList()
        val all = list.tab(0)
        waitFor("list") { all.rows().isNotEmpty() }
        all.list().getChildAt(0).performClick()
        // The details screen is started with a plain startActivity, not for a result.
        val intent = shadowOf(list).nextStartedActivity
        val details = Robolectric.buildActivity(CAndADetailsActivity::class.java, intent).setup().get()
        val msg = details.findViewById<TextView>(R.id.cAndADetails_tv_msg)
        waitFor("details") { msg.text == "意见1" }
        assertEquals("建议详情", details.findViewById<View>(R.id.cAndADetails_top_layout).findViewById<TextView>(R.id.tv_title).text)
        assertEquals("手机号：13800000002", details.findViewById<TextView>(R.id.cAndADetails_tv_contact).text)
        val grid = details.findViewById<NineGridView>(R.id.cAndADetails_nine_grid_view)
        // The first item carries two images.
        assertEquals(2, grid.imageViews.size)
        grid.imageViews[1].performClick()
        val watcher = details.findViewById<ImageWatcher>(R.id.cAndADetails_image_watcher)
        assertEquals(View.VISIBLE, watcher.visibility)
        // With the viewer open, back is consumed by the viewer instead of the screen.
        assertTrue(watcher.handleBackPressed())

        assertEquals(View.VISIBLE, details.findViewById<View>(R.id.cAndADetails_rl_reply).visibility)
        val input = details.findViewById<EditText>(R.id.cAndADetails_et_replyMsg)
        input.setText("  ")
        details.findViewById<View>(R.id.cAndADetails_btn_reply).performClick()
        // A reply of blanks alone counts as empty.
        waitForToast("请输入有效的回复内容！")
        input.setText("已安排维修")
        details.findViewById<View>(R.id.cAndADetails_btn_reply).performClick()
        waitFor("replied") { details.findViewById<View>(R.id.cAndADetails_rl_replied).visibility == View.VISIBLE }
        assertEquals("已安排维修", details.findViewById<TextView>(R.id.cAndADetails_tv_replyMsg).text)
        // After the reply the replied panel shows and the input panel is hidden.
        assertEquals(View.GONE, details.findViewById<View>(R.id.cAndADetails_rl_reply).visibility)

        // The replied tab was not shown before in this test, so it loads now and already counts 5.
        val replied = list.tab(2)
        waitFor("已回复") { replied.data.size == 5 }
        assertEquals("意见1/已回复", replied.rows().first())
        val unreplied = list.tab(1)
        unreplied.onRefresh()
        // The unreplied tab needs a refresh before it drops 意见1, going from 8 to 7.
        waitFor("未回复") { unreplied.data.size == 7 && unreplied.data.none { it.message == "意见1" } }
    }
}

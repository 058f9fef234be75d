/*
 * Drives the vote screens under Robolectric against the test backend that BackendTest provides.
 * The screens are the list activity with its three state tabs, the details screen and the add
 * form. The helpers start each activity from the intent the app itself would send. They lay
 * RecyclerViews out by hand so rows bind, and read back the visible text. openDetails and openAdd
 * keep the intent they caught in `started`, so resultOk can later return RESULT_OK to the list;
 * resultOk therefore needs one of them to have run first. The tests change backend.votes directly,
 * then refresh a tab or return a result and check that the UI follows.
 */
package com.ralrotix.propertymanagement.ui.home.comment

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.ralrotix.propertymanagement.BackendTest
import com.ralrotix.propertymanagement.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

class VoteTest : BackendTest() {
    /** Opens the list as the home tile 意见征集 does. */
    private fun openList(recreated: Boolean = false): CommentsActivity {
        // Signing in comes before setup(), which takes the activity through create, start and
        // resume, so the first load already runs under this account.
        signIn("manager", villageId = 1)
        // recreate() replaces the activity, and get() then returns the new instance, so callers
        // never hold the destroyed one.
        return Robolectric.buildActivity(CommentsActivity::class.java, Intent()).setup().apply { if (recreated) recreate() }.get()
    }

    private fun CommentsActivity.tab(i: Int): CommentFragment {
        // Setting currentItem selects the page, and the fragment is read from the activity's own
        // list, so index i must mean the same tab in both.
        findViewById<ViewPager>(R.id.comments_rl_vp_list).currentItem = i
        return fragments[i]
    }

    /** Lays the list out in full and hands back its rows. */
    private fun CommentFragment.rowViews(): List<View> {
        val rv = view!!.findViewById<RecyclerView>(R.id.comment_rl_rv)
        // measure(0, 0) measures with an unspecified size, and the 20000-pixel-tall layout binds
        // every row plus the load-more footer; binding the footer is what asks for the next page.
        rv.measure(0, 0); rv.layout(0, 0, 480, 20000)
        // Only views that carry the synopsis text count as rows, which drops the footer and any
        // other non-vote child.
        return (0 until rv.childCount).map { rv.getChildAt(it) }.filter { it.findViewById<View>(R.id.repairStateItem_tv_synopsis) != null }
    }

    private fun CommentFragment.titles() = rowViews().map { it.findViewById<TextView>(R.id.repairStateItem_tv_synopsis).text.toString() }

    /**
     * The intent of the last screen opened for a result; it stays null until openDetails or
     * openAdd runs, and resultOk fails on it before then.
     */
    private var started: Intent? = null

    /** Hands the list the result of the screen it last started, as the system would. */
    private fun CommentsActivity.resultOk() = shadowOf(this).receiveResult(started!!, Activity.RESULT_OK, null)

    private fun openDetails(list: CommentsActivity, row: View): CommentDetailsActivity {
        row.performClick()
        val started = shadowOf(list).nextStartedActivityForResult
        // Both the row click and the add menu must start their screen for a result with request
        // code 200; the result is only sent back under that code.
        assertEquals(200, started.requestCode)
        this.started = started.intent
        val details = Robolectric.buildActivity(CommentDetailsActivity::class.java, started.intent).setup().get()
        // An adapter set on the opinions list shows that the details have loaded.
        waitFor("details") { details.findViewById<RecyclerView>(R.id.commentDetails_rv_opinions).adapter != null }
        return details
    }

    private fun CommentDetailsActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** The options as shown: text, votes and percent. */
    private fun CommentDetailsActivity.options(): List<String> {
        val rv = findViewById<RecyclerView>(R.id.commentDetails_rv_opinions)
        rv.measure(0, 0); rv.layout(0, 0, 480, 5000)
        // Each option row reads as its describe, number and percent texts joined by spaces, for
        // example "同意 3票 75%".
        return (0 until rv.childCount).map { rv.getChildAt(it) }.map { row ->
            listOf(R.id.item_tv_describe, R.id.item_tv_number, R.id.item_tv_percent).joinToString(" ") { row.findViewById<TextView>(it).text }
        }
    }

    @Test
    fun browsesByStateWithPaging() {
        val list = openList()
        val all = list.tab(0)
        // The backend holds twelve votes, and the first page brings ten of them.
        waitFor("first page") { all.data.size == 10 }
        assertEquals(10, all.rowViews().size)
        // rowViews() on the line above laid out the footer, and binding it fetched the last two
        // votes, giving 10 + 2 = 12.
        waitFor("second page, asked for by the footer") { all.data.size == 12 }
        val first = all.rowViews().first()
        val vote = backend.votes.votes.first()
        // The date column is the first ten characters of createTime, two dashes, then end.
        assertEquals("${vote.createTime.take(10)}--${vote.end}", first.findViewById<TextView>(R.id.repairStateItem_tv_allDate).text)

        val underway = list.tab(1)
        // The in-progress tab holds 9 of the 12 votes, each with es equal to "0"; the finished tab
        // holds the other 3.
        waitFor("进行中") { underway.data.size == 9 }
        assertTrue(underway.data.all { it.es == "0" })
        val finished = list.tab(2)
        waitFor("已结束") { finished.data.size == 3 }
        // The finished votes are every fourth title, in list order.
        assertEquals(listOf("议题4", "议题8", "议题12"), finished.titles())

        backend.votes.votes.removeAll { it.title == "议题4" }
        finished.onRefresh()
        // The refresh reloads from the backend, so one removal takes the finished tab from 3 to 2.
        waitFor("refreshed") { finished.data.size == 2 }
        // The arguments to the inherited refusedThenEmpty are the backend label, the list view,
        // the refresh action, the step that removes the last two finished votes, and the condition
        // that ends it.
        refusedThenEmpty("vote", { finished.view!!.findViewById(R.id.comment_rl_rv) }, { finished.onRefresh() },
            { backend.votes.votes.removeAll { it.title == "议题8" || it.title == "议题12" } }) { finished.data.isEmpty() }
    }

    @Test
    fun showsResultsAndDeletes() {
        // Recreated as after a rotation: the reload after the delete reaches the tabs shown.
        val list = openList(recreated = true)
        val all = list.tab(0)
        waitFor("list") { all.data.size == 10 }
        val details = openDetails(list, all.rowViews()[0])
        assertEquals("议题1", details.text(R.id.commentDetails_rl_tv_state_tv_title))
        // 议题1 is multi-choice and in progress with four participants.
        assertEquals("投票类型:多选", details.text(R.id.commentDetails_rl_tv_type))
        assertEquals("投票状态：进行中", details.text(R.id.commentDetails_rl_tv_state))
        assertEquals("4人已参加投票", details.text(R.id.commentDetails_rl_tv_count))
        // Percents are out of the four participants: 3 of 4 gives 75%, 1 of 4 gives 25% and 0
        // gives 0%.
        assertEquals(listOf("同意 3票 75%", "反对 1票 25%", "弃权 0票 0%"), details.options())

        details.findViewById<View>(R.id.commentDetails_btn_delete).performClick()
        // The delete only goes ahead after the positive button of the confirm dialog.
        waitForDialog("是否确定删除此条内容？").getActionButton(DialogAction.POSITIVE).performClick()
        waitForToast("删除成功")
        assertTrue(details.isFinishing)
        // The details screen finishes with RESULT_OK, which is what tells the list to reload.
        assertEquals(Activity.RESULT_OK, shadowOf(details).resultCode)
        assertTrue(backend.votes.votes.none { it.title == "议题1" })
        // Until this result is delivered the list still shows 议题1.
        list.resultOk()
        // The count stays at 10 because 11 votes remain and the first page is still full.
        waitFor("list without it") { all.data.size == 10 && all.data.none { it.title == "议题1" } }
    }

    private fun AddCommentActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun AddCommentActivity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * Added option rows are children of the main layout, told apart by their comment_tv_content
     * field.
     */
    private fun AddCommentActivity.rows() = findViewById<LinearLayout>(R.id.addComment_main_layout).let { main ->
        (0 until main.childCount).map { main.getChildAt(it) }.filter { it.findViewById<View>(R.id.comment_tv_content) != null }
    }

    /** Picks a date in the end-date picker: days from today. */
    private fun AddCommentActivity.pickDate(days: Int) {
        // Tapping the end-date field opens a DatePickerDialog, and the newest dialog is taken to
        // be that picker.
        click(R.id.comment_vote_end)
        val date = Calendar.getInstance().apply { add(Calendar.DATE, days) }
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // Calendar.MONTH is zero-based, as DatePicker's month is, so it passes through unchanged.
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DATE))
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs the work the picker's callback posted before the caller
        // reads the field.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    private fun openAdd(list: CommentsActivity): AddCommentActivity {
        // The add screen is opened from the right-hand menu text in the list's top bar.
        list.findViewById<View>(R.id.comments_top_layout).findViewById<TextView>(R.id.tv_rightmenu).performClick()
        val started = shadowOf(list).nextStartedActivityForResult
        assertEquals(200, started.requestCode)
        this.started = started.intent
        return Robolectric.buildActivity(AddCommentActivity::class.java, started.intent).setup().get()
    }

    @Test
    fun startsAVote() {
        val list = openList()
        val all = list.tab(0)
        waitFor("list") { all.data.size == 10 }
        val add = openAdd(list)
        add.type(R.id.addComment_ll_et_title, "电梯更换方案")
        add.type(R.id.addComment_ll_et_content1, "方案甲")
        add.type(R.id.addComment_ll_et_content2, "方案乙")
        // Two option fields are fixed; this tap adds a third row, and the next line fills the
        // newest one.
        add.click(R.id.ll_tv_addComment)
        add.rows().last().findViewById<EditText>(R.id.comment_tv_content).setText("方案丙")
        add.click(R.id.comment_vote_multi)
        add.pickDate(3)
        val end = Calendar.getInstance().apply { add(Calendar.DATE, 3) }
        // The expected text adds 1 to the zero-based month and pads nothing, so March 5th reads
        // "-3-5" after the year.
        val endText = "${end.get(Calendar.YEAR)}-${end.get(Calendar.MONTH) + 1}-${end.get(Calendar.DATE)}"
        assertEquals(endText, add.findViewById<TextView>(R.id.comment_vote_end).text)
        // A second tap before the answer sends nothing more.
        repeat(2) { add.click(R.id.addComment_btn_submit) }
        waitFor("added") { add.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(add).resultCode)

        list.resultOk()
        // The new vote heads the list after the reload.
        waitFor("listed") { all.data.firstOrNull()?.title == "电梯更换方案" }
        val details = openDetails(list, all.rowViews()[0])
        assertEquals("发起人：王经理", details.text(R.id.commentDetails_rl_tv_publisher))
        assertEquals("结束时间：$endText", details.text(R.id.commentDetails_rl_tv_date))
        assertEquals("投票类型:多选", details.text(R.id.commentDetails_rl_tv_type))
        assertEquals("0人已参加投票", details.text(R.id.commentDetails_rl_tv_count))
        // With no votes cast, every option shows 0票 0%.
        assertEquals(listOf("方案甲 0票 0%", "方案乙 0票 0%", "方案丙 0票 0%"), details.options())
        // Exactly one stored vote shows that the second tap of the double submit sent nothing.
        assertEquals(1, backend.votes.votes.count { it.title == "电梯更换方案" })
    }

    @Test
    fun addFormRules() {
        val add = openAdd(openList())
        add.click(R.id.addComment_btn_submit)
        // The checks fire one per submit, in order: title, then option content, then the number of
        // options.
        waitForToast("意见标题不能为空！")
        add.type(R.id.addComment_ll_et_title, "停车收费")
        add.click(R.id.addComment_btn_submit)
        waitForToast("意见内容不能为空！")
        add.type(R.id.addComment_ll_et_content2, "上调")
        add.click(R.id.addComment_btn_submit)
        waitForToast("意见内容应大于两条")

        // Three rows at most; a deleted row's place is taken by the next, and options go in the order shown.
        repeat(3) { add.click(R.id.ll_tv_addComment) }
        // Three added rows reach the limit, and the add button goes GONE.
        assertEquals(View.GONE, add.findViewById<View>(R.id.ll_tv_addComment).visibility)
        // The rows are labelled 行0, 行1 and 行2 so their order can be followed.
        add.rows().forEachIndexed { i, row -> row.findViewById<EditText>(R.id.comment_tv_content).setText("行$i") }
        add.rows()[0].findViewById<View>(R.id.comment_iv_delete).performClick()
        // Deleting a row frees a place, so the add button shows again.
        assertEquals(View.VISIBLE, add.findViewById<View>(R.id.ll_tv_addComment).visibility)
        add.click(R.id.ll_tv_addComment)
        add.rows().last().findViewById<EditText>(R.id.comment_tv_content).setText("行3")
        add.rows()[1].findViewById<View>(R.id.comment_iv_delete).performClick()
        // Trace: 行0 行1 行2, then deleting index 0 leaves 行1 行2, adding a row and filling it gives
        // 行1 行2 行3, and deleting index 1 leaves 行1 行3.
        assertEquals(listOf("行1", "行3"), add.rows().map { it.findViewById<EditText>(R.id.comment_tv_content).text.toString() })

        add.click(R.id.addComment_btn_submit)
        waitForToast("结束时间不能为空！")
        // Today (zero days ahead) is refused with a dialog, and the field keeps its placeholder,
        // as the next assertion shows.
        add.pickDate(0)
        waitForDialog("请填写正确日期")
        assertEquals("请选择结束日期", add.findViewById<TextView>(R.id.comment_vote_end).text)
        // Tomorrow is accepted.
        add.pickDate(1)

        // 多选 then 单选: single choice is sent as multi 0 and shown as 单选.
        add.click(R.id.comment_vote_multi)
        // The second tap on single shows that tapping the selected choice again leaves it
        // selected.
        add.click(R.id.comment_vote_single)
        add.click(R.id.comment_vote_single)
        add.click(R.id.addComment_btn_submit)
        waitFor("added") { add.isFinishing }
        val vote = backend.votes.votes.single { it.title == "停车收费" }
        assertEquals(0, vote.multi)
        // The options are stored in the order shown: the fixed 上调 first, then the added rows. The
        // empty first fixed field is not sent.
        assertEquals(listOf("上调", "行1", "行3"), vote.options)
    }
}

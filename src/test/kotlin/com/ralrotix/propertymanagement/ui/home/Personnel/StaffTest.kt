/*
 * Exercises the staff management screens against the test backend: the list activity with one tab
 * and page per role, the details screen and the add/edit screen. Each child screen is built by
 * hand from the intent its parent recorded as started. Its result is then handed back with
 * receiveResult, so the parent's reload path runs. Row and tag helpers read the laid-out
 * RecyclerView and TagFlowLayout views, so assertions check displayed text and checked state
 * rather than adapter data.
 */
package com.ralrotix.propertymanagement.ui.home.Personnel

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.ralrotix.propertymanagement.BackendTest
import com.ralrotix.propertymanagement.R
import com.zhy.view.flowlayout.TagFlowLayout
import com.zhy.view.flowlayout.TagView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class StaffTest : BackendTest() {
    /** Opens 人员管理 as the admin tile does, re-created by the system once its tabs show if asked. */
    private fun open(village: Int = 1, recreated: Boolean = false): SuperPeopleActivity {
        signIn("manager", village)
        val c = Robolectric.buildActivity(SuperPeopleActivity::class.java).setup()
        // The test waits for the four role tabs first, so the recreation happens after the roles
        // have loaded; c.get() then returns the new instance.
        if (recreated) waitFor("role tabs") { tabs(c.get()) == 4 }.also { c.recreate() }
        return c.get()
    }

    private fun tabs(a: Activity) = a.findViewById<TabLayout>(R.id.people_rl_tl_title).tabCount

    private fun rows(a: SuperPeopleActivity, page: Int): List<View> {
        // Selecting the page first lets the pager create that fragment's view; the 50 ms idle lets
        // its load answer and layout run.
        a.findViewById<ViewPager>(R.id.people_rl_vp_list).currentItem = page
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        // A page whose fragment has no view yet gives an empty list instead of failing.
        val rv = a.fragments[page].view?.findViewById<RecyclerView>(R.id.superPeople_rl_rv) ?: return emptyList()
        // Only children with a name field count, so the network-error row and the empty view are
        // left out.
        return (0 until rv.childCount).map { rv.getChildAt(it) }.filter { it.findViewById<View>(R.id.item_tv_name) != null }
    }

    private fun names(a: SuperPeopleActivity, page: Int) = rows(a, page).map { it.findViewById<TextView>(R.id.item_tv_name).text.toString() }

    private fun tags(a: Activity, id: Int) = a.findViewById<TagFlowLayout>(id).let { fl -> (0 until fl.childCount).map { fl.getChildAt(it) as TagView } }

    private fun tagNames(a: Activity, id: Int) = tags(a, id).map { (it.tagView as TextView).text.toString() }

    private fun checked(a: Activity, id: Int) = tags(a, id).filter { it.isChecked }.map { (it.tagView as TextView).text.toString() }

    /** Opens the details of the named worker from the 全部 page. */
    private fun details(a: SuperPeopleActivity, name: String): Pair<Intent, RoleDetailsActivity> {
        waitFor("staff list") { name in names(a, 0) }
        rows(a, 0).first { it.findViewById<TextView>(R.id.item_tv_name).text == name }.performClick()
        // The click only records the intent; building RoleDetailsActivity from it runs the details
        // screen with the extras the list passed.
        val request = shadowOf(a).nextStartedActivity
        val d = Robolectric.buildActivity(RoleDetailsActivity::class.java, request).setup().get()
        waitFor("details of $name") { d.findViewById<TextView>(R.id.details_ll_tv_name).text == name }
        // The request is returned so the caller can answer it with the details screen's result.
        return request to d
    }

    private fun submit(a: Activity, phone: String) {
        a.findViewById<EditText>(R.id.editRole_rl_et_mobile).setText(phone)
        a.findViewById<View>(R.id.editRole_rl_btn_sumbit).performClick()
    }

    @Test
    fun adminBrowsesStaffByRole() {
        val a = open()
        waitFor("role tabs") { tabs(a) == 4 }
        // Page 0 lists all workers and page 3 only those holding that role, so one worker can
        // appear on both pages.
        waitFor("all staff") { names(a, 0) == listOf("张师傅", "刘阿姨") }
        waitFor("保安 staff") { names(a, 3) == listOf("刘阿姨") }
        val guards = a.fragments[3]
        // Uses the shared BackendTest check on page 3: initFirstData reloads, and clearing the
        // backend's workers makes the second load come back empty.
        refusedThenEmpty("propertyVillage/findVillageWorker", { guards.view!!.findViewById(R.id.superPeople_rl_rv) },
            { guards.initFirstData() }, { backend.staff.workers.clear() }) { rows(a, 3).isEmpty() }
    }

    @Test
    fun nonAdminGetsNoStaff() {
        // In village 2 the account is not an administrator, as HomeTest also shows, so the screen
        // toasts and builds no role tabs.
        val a = open(village = 2)
        waitForToast("没有管理权限")
        assertEquals(0, tabs(a))
    }

    @Test
    fun detailsCallAndDelete() {
        val a = open()
        val (request, d) = details(a, "张师傅")
        // The checked fl1 tags are the worker's roles; the fl2 tags follow from them and change
        // when the roles change in the edit test.
        assertEquals(listOf("维修工"), checked(d, R.id.details_ll_fl1))
        assertEquals(listOf("水电维修", "门窗维修"), tagNames(d, R.id.details_ll_fl2))
        d.findViewById<View>(R.id.roleDetails_rl_tv_call).performClick()
        val dial = shadowOf(d).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // ACTION_DIAL only opens the dialer with the worker's number filled in; nothing is called.
        assertEquals("tel:13800000003", dial.dataString)
        d.findViewById<View>(R.id.detail_ll_tv_delete).performClick()
        // Deleting asks for confirmation first, and only the positive button sends the delete.
        waitForDialog("是否确定删除此条内容？").getActionButton(DialogAction.POSITIVE).performClick()
        waitForToast("删除成功")
        assertTrue(d.isFinishing)
        // The details screen's result code is delivered to the list as the system would deliver
        // it, with no data, and the list is expected to reload without the deleted worker.
        shadowOf(a).receiveResult(request, shadowOf(d).resultCode, null)
        waitFor("worker gone") { names(a, 0) == listOf("刘阿姨") }
    }

    @Test
    fun addStaffWithSelectedRoles() {
        val a = open(recreated = true)
        waitFor("role tabs") { tabs(a) == 4 }
        // The toolbar's right menu opens EditRoleActivity for a new worker.
        a.findViewById<View>(R.id.superPeople_top_layout).findViewById<View>(R.id.tv_rightmenu).performClick()
        val request = shadowOf(a).nextStartedActivity
        val e = Robolectric.buildActivity(EditRoleActivity::class.java, request).setup().get()
        waitFor("roles") { tagNames(e, R.id.editRole_ll_fl1) == listOf("维修工", "保洁员", "保安") }
        // An empty number and a short one are each rejected with their own toast, before any
        // worker is added.
        submit(e, "")
        waitForToast("手机号码不能为空")
        submit(e, "12345")
        waitForToast("手机号码格式不正确")
        // Checks the first and third role tags; fl2 then lists the skills that this choice brings.
        tags(e, R.id.editRole_ll_fl1)[0].performClick()
        tags(e, R.id.editRole_ll_fl1)[2].performClick()
        assertEquals(listOf("水电维修", "门窗维修"), tagNames(e, R.id.editRole_ll_fl2))
        submit(e, "13800000002")
        waitForToast("添加成功")
        assertEquals(listOf("repair", "security"), backend.staff.workers.last().roles)
        shadowOf(a).receiveResult(request, shadowOf(e).resultCode, null)
        // The new worker is listed after the existing ones once the list reloads.
        waitFor("new worker listed") { names(a, 0) == listOf("张师傅", "刘阿姨", "李住户") }
    }

    @Test
    fun editStaffRolesAndPhoneThenDelete() {
        val a = open()
        val (_, d) = details(a, "刘阿姨")
        // Waits for the update button to turn enabled before clicking it.
        waitFor("edit enabled") { d.findViewById<View>(R.id.detail_ll_tv_update).isEnabled }
        d.findViewById<View>(R.id.detail_ll_tv_update).performClick()
        val request = shadowOf(d).nextStartedActivity
        val e = Robolectric.buildActivity(EditRoleActivity::class.java, request).setup().get()
        waitFor("current roles checked") { checked(e, R.id.editRole_ll_fl1) == listOf("保洁员", "保安") }
        assertEquals(listOf("公共卫生"), tagNames(e, R.id.editRole_ll_fl2))
        // Unchecks the second role and checks the first, which leaves the third role, already
        // checked, as it was.
        tags(e, R.id.editRole_ll_fl1)[1].performClick()
        tags(e, R.id.editRole_ll_fl1)[0].performClick()
        submit(e, "13800000009")
        waitForToast("修改成功")
        // Security comes before repair: as asserted, the roles keep the order in which they were
        // checked, not the tag order.
        assertEquals(listOf("security", "repair"), backend.staff.workers.first { it.name == "刘阿姨" }.roles)
        // Unlike the add case, the result intent is passed on as well.
        shadowOf(d).receiveResult(request, shadowOf(e).resultCode, shadowOf(e).resultIntent)
        waitFor("details show the change") { d.findViewById<TextView>(R.id.roleDetails_rl_tv_mobile).text == "13800000009" }
        assertEquals(listOf("维修工", "保安"), checked(d, R.id.details_ll_fl1))
        assertEquals(listOf("水电维修", "门窗维修"), tagNames(d, R.id.details_ll_fl2))
        d.findViewById<View>(R.id.detail_ll_tv_delete).performClick()
        waitForDialog("是否确定删除此条内容？").getActionButton(DialogAction.POSITIVE).performClick()
        waitForToast("删除成功")
        // Confirms the delete on the backend itself, not only through the toast.
        assertTrue(backend.staff.workers.none { it.name == "刘阿姨" })
    }
}

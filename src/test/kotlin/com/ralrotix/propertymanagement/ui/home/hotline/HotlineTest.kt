/*
 * Tests the hotline screen against the test backend: category tabs, dialing, load errors, and the
 * add, edit and delete screens that only an administrator sees. open() signs in, stores the
 * administrator flag in the VillageBean preferences, and waits for the four tabs. rows() switches
 * the pager and idles the main looper for a short while so the chosen page binds. Adding and
 * editing go through AddServiceLineActivity. Its result is handed back to the list by hand with
 * receiveResult, and that is what makes the list reload.
 */
package com.ralrotix.propertymanagement.ui.home.hotline

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import backend.Backend
import com.afollestad.materialdialogs.DialogAction
import com.haoge.easyandroid.easy.EasySharedPreferences
import com.ralrotix.propertymanagement.BackendTest
import com.ralrotix.propertymanagement.R
import com.ralrotix.propertymanagement.bean.VillageBean
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class HotlineTest : BackendTest() {
    /** Opens 便民号码 as the home tile does, re-created by the system once its tabs show if asked; isAdministrator is what HomeFragment's admin query stored. */
    private fun open(village: Int = 1, admin: Boolean = true, recreated: Boolean = false): ServiceHotLineActivity {
        signIn("manager", village)
        // The stored flag is set before the activity is built, so it is already there when the
        // screen is set up.
        EasySharedPreferences.load(VillageBean::class.java).apply { isAdministrator = admin; apply() }
        val c = Robolectric.buildActivity(ServiceHotLineActivity::class.java).setup()
        // The four tabs are the all tab plus the three categories from the backend.
        waitFor("tabs") { c.get().findViewById<TabLayout>(R.id.serviceHotLine_rl_tl_title).tabCount == 4 }
        if (recreated) c.recreate()
        // After a recreate the new instance builds its tabs again, so the wait is repeated.
        waitFor("tabs") { c.get().findViewById<TabLayout>(R.id.serviceHotLine_rl_tl_title).tabCount == 4 }
        return c.get()
    }

    private fun rows(a: ServiceHotLineActivity, page: Int): List<View> {
        a.findViewById<ViewPager>(R.id.serviceHotLine_rl_vp_list).currentItem = page
        // Fifty simulated milliseconds on the main looper let the selected page create its view
        // and bind its rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        // A page whose view does not exist yet, or has been dropped by the pager, reads as no rows
        // instead of failing.
        val rv = a.fragments[page].view?.findViewById<RecyclerView>(R.id.hotLineFragment_rl_rv) ?: return emptyList()
        return (0 until rv.childCount).map { rv.getChildAt(it) }.filter { it.findViewById<View>(R.id.item_tv_name) != null }
    }

    private fun names(a: ServiceHotLineActivity, page: Int) = rows(a, page).map { it.findViewById<TextView>(R.id.item_tv_name).text.toString() }

    /**
     * Rows are looked up only on the all tab, and first() throws when no name matches.
     */
    private fun row(a: ServiceHotLineActivity, name: String) = rows(a, 0).first { it.findViewById<TextView>(R.id.item_tv_name).text == name }

    private fun menu(a: Activity) = a.findViewById<View>(R.id.serviceHotLine_top_layout).findViewById<TextView>(R.id.tv_rightmenu)

    private fun form(a: Activity, name: String, phone: String) {
        a.findViewById<EditText>(R.id.addServiceLine_rl_et_name).setText(name)
        a.findViewById<EditText>(R.id.addServiceLine_rl_et_photo).setText(phone)
        // The form is submitted on every call, so each call is one attempt at validation.
        a.findViewById<View>(R.id.addServiceLine_rl_btn_sumbit).performClick()
    }

    @Test
    fun browseByCategoryAndDial() {
        val a = open()
        waitFor("all hotlines") { names(a, 0) == listOf("物业服务中心", "开锁换锁") }
        row(a, "物业服务中心").performClick()
        // The row is tapped first, then its call button, which starts the dial intent checked
        // below.
        row(a, "物业服务中心").findViewById<View>(R.id.item_tv_call).performClick()
        val dial = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:13900000001", dial.dataString)
        // The third page (生活服务) holds only 开锁换锁.
        waitFor("生活服务 hotlines") { names(a, 2) == listOf("开锁换锁") }

        // A failed load, then a refresh that works: the empty list reads as empty, not as the error.
        fun error() = rows(a, 3).let { a.fragments[3].view?.findViewById<RecyclerView>(R.id.hotLineFragment_rl_rv)?.getChildAt(0) }
            ?.let { it.findViewById<View>(R.id.retry) != null }
        // In error(), true means page 3's first child has a retry view, false means it is some
        // other view such as the empty view, and null means the page has no view or child yet.
        waitFor("医疗急救 empty") { error() == false }
        // The running backend is kept before it stops so its access tokens can be copied over.
        val up = backend.also { it.stop() }
        a.fragments[3].onRefresh()
        waitFor("error view") { error() == true }
        // The new backend gets the old tokens, so the signed-in session still holds when the
        // refresh succeeds.
        backend = Backend().start().useAsProxy().apply { accessTokens.putAll(up.accessTokens) }
        a.fragments[3].onRefresh()
        waitFor("empty view") { error() == false }
    }

    @Test
    fun adminAddsHotlineUnderItsType() {
        val a = open()
        // Visiting 医疗急救 and back lets the pager drop the views of pages that the reload after the add still answers.
        waitFor("医疗急救 empty") { rows(a, 3).isEmpty() && a.fragments[3].view != null }
        // Both conditions are needed: the all tab shows its two hotlines and page 3's view has
        // been dropped.
        waitFor("all hotlines") { names(a, 0) == listOf("物业服务中心", "开锁换锁") && a.fragments[3].view == null }
        waitFor("add menu") { menu(a).visibility == View.VISIBLE }
        menu(a).performClick()
        val request = shadowOf(a).nextStartedActivity
        val add = Robolectric.buildActivity(AddServiceLineActivity::class.java, request).setup().get()
        form(add, "", "13911112222")
        // The checks run one per submit: empty name, empty phone, phone format (so "12345" fails),
        // then a missing category.
        waitForToast("名称不能为空")
        form(add, "急救中心", "")
        waitForToast("手机号码不能为空")
        form(add, "急救中心", "12345")
        waitForToast("手机号码格式不正确")
        form(add, "急救中心", "13911112222")
        waitForToast("请选择号码分类")
        val types = add.findViewById<RecyclerView>(R.id.addServiceLine_ll_rv)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        val cells = (0 until types.childCount).map { types.getChildAt(it).findViewById<TextView>(R.id.item_tv_name) }
        // The category cells keep the backend's order; the all tab is not among them.
        assertEquals(listOf("公共服务", "生活服务", "医疗急救"), cells.map { it.text.toString() })
        cells[2].performClick()
        form(add, "急救中心", "13911112222")
        waitForToast("添加成功")
        assertEquals(Activity.RESULT_OK, shadowOf(add).resultCode)
        // The list reloads only when the result is handed back, both under the all tab and under
        // the chosen category.
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, null)
        waitFor("new hotline under 全部") { "急救中心" in names(a, 0) }
        waitFor("new hotline under 医疗急救") { names(a, 3) == listOf("急救中心") }
        // The new hotline is stored under the medical type, the third cell picked above.
        assertEquals("t-medical", backend.hotlines.hotlines.last().convenienceServiceTypeUuid)
    }

    @Test
    fun nonAdminSeesNoAddEditOrDelete() {
        val a = open(village = 2, admin = false)
        waitFor("hotlines of 绿地花园") { names(a, 0) == listOf("绿地物业") }
        // The real-time pause lets pending work post its updates, and the rows() call below idles
        // the looper so those updates apply before the check.
        Thread.sleep(300)
        // Each row's edit controls stay hidden for a non-administrator, as does the add menu.
        assertEquals(listOf(View.GONE), rows(a, 0).map { it.findViewById<View>(R.id.item_edit_layout).visibility })
        assertEquals(View.GONE, menu(a).visibility)
    }

    @Test
    fun adminEditsAndDeletesHotline() {
        val a = open(recreated = true)
        waitFor("all hotlines") { names(a, 0) == listOf("物业服务中心", "开锁换锁") }
        row(a, "开锁换锁").findViewById<View>(R.id.itemEdit_tv_update).performClick()
        val request = shadowOf(a).nextStartedActivity
        val edit = Robolectric.buildActivity(AddServiceLineActivity::class.java, request).setup().get()
        // The edit screen opens with the current phone filled in.
        assertEquals("13900000002", edit.findViewById<EditText>(R.id.addServiceLine_rl_et_photo).text.toString())
        form(edit, "开锁换锁", "13900000002")
        // Submitting without any change is refused.
        waitForToast("请编辑信息后再提交")
        form(edit, "开锁公司", "13900000002")
        waitForToast("修改成功")
        // The list gets whatever result code the edit screen set, not a fixed RESULT_OK.
        shadowOf(a).receiveResult(request, shadowOf(edit).resultCode, null)
        waitFor("edited hotline") { names(a, 0) == listOf("物业服务中心", "开锁公司") }
        // Renaming keeps the hotline's type.
        assertEquals("t-life", backend.hotlines.hotlines.first { it.name == "开锁公司" }.convenienceServiceTypeUuid)

        row(a, "物业服务中心").findViewById<View>(R.id.itemEdit_tv_delete).performClick()
        // The delete needs the positive button of the confirm dialog.
        waitForDialog("确认删除此条号码吗？").getActionButton(DialogAction.POSITIVE).performClick()
        waitForToast("删除成功")
        waitFor("deleted hotline gone") { names(a, 0) == listOf("开锁公司") }
    }
}

package com.ralrotix.propertymanagement

import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import backend.Backend
import backend.Resp
import com.haoge.easyandroid.easy.EasySharedPreferences
import com.ralrotix.propertymanagement.bean.UserBean
import com.ralrotix.propertymanagement.bean.VillageBean
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import com.afollestad.materialdialogs.MaterialDialog

/** Runs each test against a fresh backend stand-in that the app reaches through the HTTP proxy settings. */
@RunWith(RobolectricTestRunner::class)
abstract class BackendTest {
    lateinit var backend: Backend

    @Before
    fun startBackend() {
        backend = Backend().start().useAsProxy()
    }

    @After
    fun stopBackend() = backend.stop()

    /** An HTML page with this status, as a gateway in front of the backend answers when it is down. */
    fun errorPage(status: Int) = Resp(status, "<html><body>$status</body></html>".toByteArray(), "text/html")

    /** Lets the main looper run, as the app would, until the condition holds (Retrofit answers on it). */
    fun waitFor(what: String = "condition", condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** Waits for a shown MaterialDialog with this content and hands it back. */
    fun waitForDialog(text: String): MaterialDialog {
        waitFor("dialog \"$text\"") { shownDialog(text) != null }
        return shownDialog(text)!!
    }

    private fun shownDialog(text: String) = ShadowDialog.getShownDialogs().filterIsInstance<MaterialDialog>()
        .lastOrNull { it.isShowing && it.contentView?.text?.toString() == text }

    /** Whether the list, laid out, shows the network-error row (its retry button) rather than rows or the empty view. */
    fun showsNetworkError(list: RecyclerView): Boolean {
        list.measure(0, 0); list.layout(0, 0, 480, 20000)
        return list.getChildAt(0)?.findViewById<View>(R.id.retry) != null
    }

    /** A load of this path that the server refuses, then one that works and finds nothing: the empty view shows. */
    fun refusedThenEmpty(path: String, list: () -> RecyclerView, refresh: () -> Unit, clear: () -> Unit, isEmpty: () -> Boolean) {
        backend.failing[path] = Backend.refusal("查询失败")
        refresh()
        waitForToast("查询失败")
        backend.failing.clear()
        clear()
        refresh()
        waitFor("an empty list") { isEmpty() }
        assertFalse("the network error stays", showsNetworkError(list()))
    }

    fun waitForToast(text: String) = waitFor("toast \"$text\"") { ShadowToast.getTextOfLatestToast() == text }

    /** Stores a session of this account as a login does, and the village as HomeFragment's choice does. */
    fun signIn(username: String = "manager", villageId: Int = 1) {
        val session = backend.session(backend.account(username))
        EasySharedPreferences.load(UserBean::class.java).apply {
            isInit = true
            access_token = session["access_token"] as String
            refresh_token = session["refresh_token"] as String
            this.username = username
            apply()
        }
        EasySharedPreferences.load(VillageBean::class.java).apply {
            this.villageId = villageId
            apply()
        }
    }
}

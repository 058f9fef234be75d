/*
 * Robolectric tests that drive the user tab of MainActivity and the screens it opens against the
 * fake backend of BackendTest, checking toasts, views, the backend's stored account and the values
 * cached in EasySharedPreferences. openUserTab signs in, builds MainActivity into main and waits
 * for the profile to load. next takes the intent the last click started and builds that activity
 * from it. giveBack returns a finished screen's result to the screen that started it, matched by
 * the original request intent. Each test calls openUserTab or openSettings first, and any endpoint
 * a test puts in backend.failing is cleared before the step that must succeed.
 */
package com.ralrotix.propertymanagement.ui.user

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import backend.Release
import com.afollestad.materialdialogs.DialogAction
import com.haoge.easyandroid.easy.EasySharedPreferences
import com.ralrotix.propertymanagement.BackendTest
import com.ralrotix.propertymanagement.R
import com.ralrotix.propertymanagement.base.DialogActivity
import com.ralrotix.propertymanagement.bean.UserBean
import com.ralrotix.propertymanagement.bean.UserCenterBean
import com.ralrotix.propertymanagement.bean.VillageBean
import com.ralrotix.propertymanagement.ui.MainActivity
import com.ralrotix.propertymanagement.ui.home.repairs.RepairsActivity
import com.ralrotix.propertymanagement.ui.login.LoginActivity
import com.ralrotix.propertymanagement.ui.neighborhood.MyCircleActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

class UserCentreTest : BackendTest() {
    /**
     * Set only by openUserTab. It is lateinit, so a test that reads it without calling openUserTab
     * or openSettings throws UninitializedPropertyAccessException.
     */
    private lateinit var main: MainActivity

    /**
     * These look the view up on each call. An id absent from the activity's layout gives null and
     * fails with a NullPointerException rather than an assertion message.
     */
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()
    private fun type(a: Activity, id: Int, s: String) = a.findViewById<EditText>(id).setText(s)

    /** Signs in and opens the main screen's user tab, as the bottom bar does, once the profile shows. */
    private fun openUserTab() {
        signIn()
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        click(main, R.id.main_rb_user)
        // The tab counts as loaded once its phone line matches the signed-in account's mobile with
        // the 电话: prefix; no test inspects the tab before then.
        waitFor("profile") { text(main, R.id.rl_tv_mobile) == "电话:" + backend.account("manager").mobile }
    }

    /** Starts the screen the last click asked for, as the system would. */
    private fun <T : Activity> next(from: Activity, type: Class<T>): Pair<Intent, T> {
        // nextStartedActivity removes the intent from the shadow's queue, so two calls see two
        // different starts. When nothing was started it is null and the component lookup fails.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        // The intent is returned as well, because giveBack needs it as the request that the result
        // answers.
        return intent to Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Hands a finished screen's result to the screen that started it. */
    private fun giveBack(to: Activity, request: Intent, done: Activity) =
        shadowOf(to).receiveResult(request, shadowOf(done).resultCode, shadowOf(done).resultIntent)

    private fun openSettings(): Pair<Intent, UserCenterActivity> {
        openUserTab()
        click(main, R.id.rl_iv_setting)
        return next(main, UserCenterActivity::class.java)
    }

    /**
     * Encodes a black RGB picture of the given size as PNG bytes. Only the size matters: the head
     * checks expect the shorter side after cropping, so 31×23 gives 23 and 40×27 gives 27.
     */
    private fun png(width: Int, height: Int) = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", it)
    }.toByteArray()

    /** Width of the circle-cropped head image Glide set, once it is one of that width. */
    private fun waitForHead(width: Int) = waitFor("head image") {
        (main.findViewById<ImageView>(R.id.rl_iv_headImg).drawable as? BitmapDrawable)?.bitmap?.width == width
    }

    @Test
    fun profileShowsNamePhoneAndAvatar() {
        // The file is stored and linked to the account before sign-in, so the first profile load
        // already carries the avatar.
        backend.account("manager").avatar = backend.store("head.png", png(31, 23))
        openUserTab()
        assertEquals("王经理", text(main, R.id.user_rl_tv_name))
        waitForHead(23)
    }

    @Test
    fun avatarPickedUploadedAndSaved() {
        openUserTab()
        // The three permissions are granted on the shadow application before the head image is
        // tapped; the test then expects the chooser screen to open directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        click(main, R.id.rl_iv_headImg)
        val (request, dialog) = next(main, DialogActivity::class.java)
        // The chooser's mode comes in the type extra. The default of 0 makes a missing extra fail
        // the assertion.
        assertEquals(200, request.getIntExtra("type", 0))
        click(dialog, R.id.dialog_ll_tv_select)
        // The gallery pick is started for a result from the dialog screen, not from main, so its
        // result goes to the dialog first.
        val pick = shadowOf(dialog).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, pick.action)
        val photo = png(40, 27)
        val picked = Uri.parse("content://media/external/images/media/7")
        // The shadow content resolver serves exactly these bytes for the made-up media Uri, so the
        // uploaded file can be compared with them byte for byte.
        shadowOf(dialog.contentResolver).registerInputStream(picked, ByteArrayInputStream(photo))
        shadowOf(dialog).receiveResult(pick, Activity.RESULT_OK, Intent().setData(picked))
        // Receiving the pick result finishes the dialog, and only then is its own result handed on
        // to main.
        assertTrue(dialog.isFinishing)
        giveBack(main, request, dialog)

        val account = backend.account("manager")
        waitFor("avatar saved") { account.avatar.isNotEmpty() }
        // The backend's files are keyed by the last path segment of the avatar URL, so a/b/c.png
        // is looked up as c.png.
        assertArrayEquals(photo, backend.files.getValue(account.avatar.substringAfterLast('/')))
        waitForHead(27)
        // The new avatar must also reach the UserCenterBean cached in preferences, not only the
        // server.
        assertEquals(account.avatar, EasySharedPreferences.load(UserCenterBean::class.java).avatar)
    }

    @Test
    fun nicknameSavedAndShown() {
        openUserTab()
        click(main, R.id.user_rl_tv_name)
        val (request, nick) = next(main, NickNameActivity::class.java)
        // The field opens prefilled with the current nickname.
        assertEquals("王经理", text(nick, R.id.fl_et_nick))
        // Two spaces must give the empty-name toast, so blank input counts as empty.
        type(nick, R.id.fl_et_nick, "  ")
        click(nick, R.id.ll_btn_sumbit)
        waitForToast("用户名不能为空")
        type(nick, R.id.fl_et_nick, "李住户")
        click(nick, R.id.ll_btn_sumbit)
        // A nickname that another account holds is refused by the backend, and the screen stays
        // open for another try.
        waitForToast("昵称已被使用")
        assertFalse(nick.isFinishing)
        type(nick, R.id.fl_et_nick, "老王")
        click(nick, R.id.ll_btn_sumbit)
        waitFor("saved") { nick.isFinishing }
        // Once the result reaches main, both the name on the tab and the backend account must show
        // the new nickname.
        giveBack(main, request, nick)
        assertEquals("老王", text(main, R.id.user_rl_tv_name))
        assertEquals("老王", backend.account("manager").nickName)
    }

    @Test
    fun passwordChangeTakesEffectAtLogin() {
        val (_, settings) = openSettings()
        click(settings, R.id.userCenter_tv_password)
        val (_, screen) = next(settings, PasswordActivity::class.java)
        // Fills all three fields, taps update and waits for the expected toast. Each case below
        // differs in one way from a valid change of abc123 to new123.
        fun submit(old: String, new: String, confirm: String, toast: String) {
            type(screen, R.id.rl_et_oldpsd, old)
            type(screen, R.id.rl_et_newpsd, new)
            type(screen, R.id.rl_et_confirm, confirm)
            click(screen, R.id.ll_btn_update)
            waitForToast(toast)
        }
        submit("", "new123", "new123", "旧密码不能为空")
        submit("abc123", "", "", "新密码不能为空")
        // A new password equal to the old one is refused, and the new-password field is cleared.
        submit("abc123", "abc123", "abc123", "请输入一个新密码")
        assertEquals("", text(screen, R.id.rl_et_newpsd))
        submit("abc123", "new123", "new124", "请再次确认密码")
        // Every field is filled and the two new entries match, yet the old password is wrong, so
        // the change is refused with the wrong-password message.
        submit("wrong1", "new123", "new123", "原密码错误")
        // While an endpoint is listed in failing, the screen must show the error's status line as
        // a toast. The entry is cleared before the real change, or that call would fail too.
        backend.failing["user/changePassword"] = errorPage(502)
        submit("abc123", "new123", "new123", "502 Bad Gateway")
        backend.failing.clear()
        submit("abc123", "new123", "new123", "密码修改成功")
        assertTrue(screen.isFinishing)

        // A fresh login screen shows the change took effect: the old password is refused and the
        // new one lets login finish.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        fun login(password: String) {
            type(login, R.id.login_et_name, "manager")
            type(login, R.id.login_et_password, password)
            click(login, R.id.ll_tv_login)
        }
        login("abc123")
        waitForToast("账号或密码错误")
        login("new123")
        waitFor("main screen") { login.isFinishing }
    }

    @Test
    fun contactPhoneChangedWithSmsCode() {
        // The settings request is kept so the settings screen's result can later be returned to
        // main.
        val (settingsRequest, settings) = openSettings()
        click(settings, R.id.userCenter_tv_contact)
        val (request, contact) = next(settings, ChangeContactActivity::class.java)
        // With both fields empty the phone is checked first; with a phone but no SMS code, the
        // code check comes next.
        click(contact, R.id.fl_btn_sumbit)
        waitForToast("手机号码不能为空")
        type(contact, R.id.rl_et_phone, "13900000009")
        click(contact, R.id.fl_btn_sumbit)
        waitForToast("短信验证码不能为空")
        // The captcha appears once the screen is shown. Its only answer is typed as the image code
        // before the SMS code is requested.
        waitFor("captcha image") { backend.imageCodes.size == 1 }
        type(contact, R.id.rl_et_imgCode, backend.imageCodes.values.single())
        click(contact, R.id.rl_tv_getCode)
        waitFor("SMS code") { backend.smsCodes.containsKey("13900000009") }
        val code = backend.smsCodes.getValue("13900000009")
        // Picks a code sure to differ from the real one: if the backend sent 000000 the test types
        // 111111, otherwise 000000, so 482913 gives 000000.
        type(contact, R.id.rl_et_smsCode, if (code == "000000") "111111" else "000000")
        click(contact, R.id.fl_btn_sumbit)
        waitForToast("短信验证码错误")
        type(contact, R.id.rl_et_smsCode, code)
        // The right code with alterTelephone failing shows the status line; once the entry is
        // cleared, the same submit succeeds.
        backend.failing["user/alterTelephone"] = errorPage(502)
        click(contact, R.id.fl_btn_sumbit)
        waitForToast("502 Bad Gateway")
        backend.failing.clear()
        click(contact, R.id.fl_btn_sumbit)
        waitFor("changed") { contact.isFinishing }
        assertEquals("13900000009", backend.account("manager").mobile)

        // Results go back in order: contact to settings, then the back press finishes settings and
        // its result goes to main, whose phone line must show the new number.
        giveBack(settings, request, contact)
        settings.onBackPressed()
        giveBack(main, settingsRequest, settings)
        assertEquals("电话:13900000009", text(main, R.id.rl_tv_mobile))
    }

    @Test
    fun realNameRecorded() {
        val (_, settings) = openSettings()
        click(settings, R.id.userCenter_tv_authentication)
        val (_, screen) = next(settings, AuthenticationActivity::class.java)
        type(screen, R.id.ll_et_name, "王小明")
        // A 10-digit number is refused with the name-or-ID error; the 18-character number with an
        // X check digit is then sent on.
        type(screen, R.id.ll_et_number, "1101051949")
        click(screen, R.id.ll_btn_certification)
        waitForToast("姓名或身份证号有误")
        type(screen, R.id.ll_et_number, "11010519491231002X")
        backend.failing["vipRealInfo/submitRealInfo"] = errorPage(503)
        click(screen, R.id.ll_btn_certification)
        waitForToast("503 Service Unavailable")
        backend.failing.clear()
        click(screen, R.id.ll_btn_certification)
        waitForToast("实名认证成功")
        assertTrue(screen.isFinishing)
        // The backend stores the name and ID number as a pair keyed by the account id.
        assertEquals("王小明" to "11010519491231002X", backend.user.realInfo[backend.account("manager").id])
        // The verified flag is also cached in the UserCenterBean in preferences.
        assertTrue(EasySharedPreferences.load(UserCenterBean::class.java).realinfo)
    }

    @Test
    fun logoutReturnsToLogin() {
        val (_, settings) = openSettings()
        click(settings, R.id.userCenter_tv_logout)
        // Pressing the positive button of the logout confirmation signs out.
        waitForDialog("确定退出当前账号吗？").getActionButton(DialogAction.POSITIVE).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
        // Both settings and main must be finishing, not only the screen where logout was tapped.
        assertTrue(settings.isFinishing && main.isFinishing)
        // Signing out resets the cached login and village: isInit is false and villageId is -1.
        assertFalse(EasySharedPreferences.load(UserBean::class.java).isInit)
        assertEquals(-1, EasySharedPreferences.load(VillageBean::class.java).villageId)
    }

    @Test
    fun versionShownAndUpdateCheck() {
        openUserTab()
        assertEquals("当前 1.0", text(main, R.id.rl_tv_update))
        click(main, R.id.rlay_update)
        // With no newer release, the check only shows the up-to-date toast.
        waitForToast("你的应用为最新版本")
        // Publishing release 2 above the app's 1.0 makes the next check offer it, with the release
        // notes as the dialog message.
        backend.user.release = Release("2", "http://api.example:8081/files/app-2.apk", "修复若干问题")
        click(main, R.id.rlay_update)
        waitFor("update offer") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val offer = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("修复若干问题", shadowOf(offer).message.toString())
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // peekNextStartedActivity leaves the intent queued, so the next line can still take it and
        // check that the APK URL is opened.
        waitFor("browser") { shadowOf(main).peekNextStartedActivity() != null }
        assertEquals(Uri.parse("http://api.example:8081/files/app-2.apk"), shadowOf(main).nextStartedActivity.data)

        click(main, R.id.rlay_about)
        // The about screen shows the same version as the tab.
        assertEquals("版本 1.0", text(next(main, AboutUsActivity::class.java).second, R.id.aboutUs_tv_version))
    }

    @Test
    fun rowsOpenMyRepairsAndMyPosts() {
        openUserTab()
        click(main, R.id.rlay_repair)
        val repairs = shadowOf(main).nextStartedActivity
        assertEquals(RepairsActivity::class.java.name, repairs.component!!.className)
        // My repairs opens the repairs screen with the data extra set to true. The default of
        // false makes a missing extra fail.
        assertTrue(repairs.getBooleanExtra("data", false))
        click(main, R.id.rlay_communication)
        assertEquals(MyCircleActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}

/*
 * Drives the login screen under Robolectric against BackendTest's in-memory backend. It covers
 * password login, SMS login, password reset, captcha and SMS refusals, the resend countdown,
 * activity recreation and token refresh on the main screen. Each test types into fields and clicks
 * views by resource id through the small helpers, then waits on backend state, toasts, dialogs or
 * the activity finishing before it asserts. The LoginActivity is built lazily, so tests that only
 * call signIn() or build their own activity never open it. SMS flows go through requestSms, which
 * first waits for exactly one captcha to be issued and reads its answer from the backend.
 */
package com.ralrotix.propertymanagement.ui.login

import android.widget.EditText
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.haoge.easyandroid.easy.EasySharedPreferences
import com.ralrotix.propertymanagement.BackendTest
import com.ralrotix.propertymanagement.R
import com.ralrotix.propertymanagement.bean.UserBean
import com.ralrotix.propertymanagement.ui.MainActivity
import com.ralrotix.propertymanagement.util.RegexUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import android.net.ConnectivityManager
import java.time.Duration

class SignInTest : BackendTest() {
    /**
     * Built, created, started and resumed by setup() only when a test first reads it; a test that
     * never touches it never opens the login screen.
     */
    private val activity by lazy { Robolectric.buildActivity(LoginActivity::class.java).setup().get() }

    private fun type(id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)
    private fun click(id: Int) = activity.findViewById<TextView>(id).performClick()
    /**
     * Gives the class name of the next Intent the activity started, or null if it started none.
     * Reading it takes that Intent off the shadow's queue, so a second call sees the one after it.
     */
    private fun started() = shadowOf(activity).nextStartedActivity?.component?.className

    /**
     * Fills both fields and clicks login. The fields keep their text, so the next call simply
     * overwrites them.
     */
    private fun login(name: String, password: String) {
        type(R.id.login_et_name, name)
        type(R.id.login_et_password, password)
        click(R.id.ll_tv_login)
    }

    /** Types the phone and the code the captcha image shows, and asks for the SMS code. */
    private fun requestSms(prefix: String, mobile: String): String {
        // The captcha is fetched when the page opens. single() below throws unless exactly one
        // code was issued, so this wait also guards that read.
        waitFor("captcha image") { backend.imageCodes.size == 1 }
        // Ids are resolved by name so one helper serves every page whose views share a prefix;
        // e.g. "mobile" gives mobile_et_name and "forget" gives forget_et_name.
        type(activity.resources.getIdentifier("${prefix}_et_name", "id", activity.packageName), mobile)
        type(activity.resources.getIdentifier("${prefix}_et_imgCode", "id", activity.packageName), backend.imageCodes.values.single())
        val button = activity.resources.getIdentifier("${prefix}_tv_smsCode", "id", activity.packageName)
        click(button)
        waitFor("SMS code") { backend.smsCodes.containsKey(mobile) }
        // Waiting for the label at its 60-second value proves the countdown has started before the
        // code is returned, so callers advance the clock from a known point.
        waitFor("countdown") { activity.findViewById<TextView>(button).text == "60秒后重新获取" }
        return backend.smsCodes.getValue(mobile)
    }

    @Test
    fun passwordLoginStoresTokensAndOpensMain() {
        login("manager", "abc123")
        // The login screen finishes itself once it has started the main screen.
        waitFor("main screen") { activity.isFinishing }
        assertEquals(MainActivity::class.java.name, started())
        val user = EasySharedPreferences.load(UserBean::class.java)
        assertTrue(user.isInit)
        // The stored tokens must be ones the backend actually issued, and both must map to the
        // signed-in user.
        assertEquals("manager", backend.accessTokens[user.access_token]?.username)
        assertEquals("manager", backend.refreshTokens[user.refresh_token]?.username)
    }

    @Test
    fun passwordLoginRefusals() {
        // Empty name or password are refused on the client, so no access token exists yet when
        // that is checked below.
        login("", "abc123")
        waitForToast("用户名不能为空")
        login("manager", "")
        waitForToast("密码不能为空")
        assertTrue(backend.accessTokens.isEmpty())

        login("manager", "wrong1")
        waitForToast("账号或密码错误")

        // Valid credentials for an account without management rights bring a dialog, and nothing
        // is kept: UserBean stays uninitialised and no activity is started.
        login("resident", "abc123")
        waitForDialog("此账号并无物业管理权限")
        assertFalse(EasySharedPreferences.load(UserBean::class.java).isInit)
        assertEquals(null, started())
    }

    @Test
    fun smsLoginWithTheIssuedCode() {
        click(R.id.rl_tv_skipMobile)
        val code = requestSms("mobile", "13800000001")
        // Advancing the paused main looper by one second moves the countdown from 60 to 59.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("59秒后重新获取", activity.findViewById<TextView>(R.id.mobile_tv_smsCode).text)

        // Two digits fail the client-side length check before any request is made.
        type(R.id.mobile_et_smsCode, "12")
        click(R.id.ll_tv_mobile)
        waitForToast("短信验证码长度有误")
        // Chooses a six-digit code that is sure to differ from the issued one, whatever the
        // backend generated.
        type(R.id.mobile_et_smsCode, if (code == "000000") "111111" else "000000")
        click(R.id.ll_tv_mobile)
        waitForToast("账号或密码错误")
        // A wrong try leaves the issued code valid.
        type(R.id.mobile_et_smsCode, code)
        click(R.id.ll_tv_mobile)
        waitFor("main screen") { activity.isFinishing }
        assertEquals(MainActivity::class.java.name, started())
    }

    @Test
    fun forgottenPasswordIsReset() {
        click(R.id.rl_tv_skipForgetByLogin)
        val code = requestSms("forget", "13800000001")
        type(R.id.forget_et_password, "new12345")
        // The confirmation differs only in its last digit, so the mismatch toast comes before any
        // request.
        type(R.id.forget_et_confirmPassword, "new12346")
        type(R.id.forget_et_smsCode, code)
        click(R.id.ll_tv_retrieve)
        waitForToast("两次密码输入不一致，请核对密码")
        type(R.id.forget_et_confirmPassword, "new12345")
        // With the reset endpoint answering 503, the HTTP status line is shown as a toast.
        // Clearing failing lets the same filled form go through.
        backend.failing["user/forgotPassword"] = errorPage(503)
        click(R.id.ll_tv_retrieve)
        waitForToast("503 Service Unavailable")
        backend.failing.clear()
        click(R.id.ll_tv_retrieve)
        waitForToast("密码修改成功")

        // After the reset, the old password is refused and the new one signs in.
        login("manager", "abc123")
        waitForToast("账号或密码错误")
        login("manager", "new12345")
        waitFor("main screen") { activity.isFinishing }
    }

    @Test
    fun refusedCodeRequestsSendNoSms() {
        click(R.id.rl_tv_skipMobile)
        waitFor("captcha image") { backend.imageCodes.size == 1 }
        type(R.id.mobile_et_name, "13800000001")
        // A wrong captcha: four digits that differ from the issued code.
        type(R.id.mobile_et_imgCode, if (backend.imageCodes.values.single() == "0000") "1111" else "0000")
        click(R.id.mobile_tv_smsCode)
        waitForToast("图形验证码错误")
        // With the right captcha but the SMS endpoint failing, no code reaches the backend store,
        // and the button keeps its idle label, so no countdown has started.
        backend.failing["code/sms"] = errorPage(502)
        type(R.id.mobile_et_imgCode, backend.imageCodes.values.single())
        click(R.id.mobile_tv_smsCode)
        waitForToast("502 Bad Gateway")
        assertTrue(backend.smsCodes.isEmpty())
        assertEquals("点击获取", activity.findViewById<TextView>(R.id.mobile_tv_smsCode).text)
    }

    @Test
    fun recreatedLoginKeepsOneSetOfPagesAndDestroyReleasesTheNetworkCallback() {
        // recreate() destroys the activity and rebuilds it from saved state. The checks below
        // require the restored fragments tagged 0, 1 and 2 to be reused, not added again, with
        // only page 0 visible.
        val controller = Robolectric.buildActivity(LoginActivity::class.java).setup().recreate()
        val pages = controller.get().supportFragmentManager.fragments.filter { it.tag in listOf("0", "1", "2") }
        assertEquals(3, pages.size)
        assertEquals(listOf("0"), pages.filter { !it.isHidden }.map { it.tag })
        // After destroy, every network callback the activity registered with ConnectivityManager
        // must be gone.
        controller.destroy()
        val connectivity = controller.get().getSystemService(ConnectivityManager::class.java)
        assertTrue(shadowOf(connectivity).networkCallbacks.isEmpty())
    }

    @Test
    fun countdownRunsToZeroAndReenables() {
        click(R.id.rl_tv_skipMobile)
        requestSms("mobile", "13800000001")
        val button = activity.findViewById<TextView>(R.id.mobile_tv_smsCode)
        assertFalse(button.isEnabled)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // Reads the remaining seconds after 10 s rather than assuming a value, then expects
        // exactly ten fewer after another 10 s, with the button still disabled.
        val left = button.text.toString().removeSuffix("秒后重新获取").toInt()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals("${left - 10}秒后重新获取", button.text)
        assertFalse(button.isEnabled)
        // Fifty more seconds take the count past zero: the button is enabled again and shows its
        // idle label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50))
        assertTrue(button.isEnabled)
        assertEquals("点击获取", button.text)
    }

    /**
     * Signs in, blanks the stored village name and drops every access token on the backend, plus
     * every refresh token when asked. It then opens the main screen, so its first authorised call
     * meets an expired token and the village name must come from a fresh query.
     */
    private fun openMainWithExpiredToken(refuseRefresh: Boolean = false): MainActivity {
        signIn()
        EasySharedPreferences.load(com.ralrotix.propertymanagement.bean.VillageBean::class.java).apply { villageName = ""; apply() }
        backend.accessTokens.clear()
        if (refuseRefresh) backend.refreshTokens.clear()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test
    fun expiredTokenIsRefreshedAndTheScreenAsksAgain() {
        val oldRefresh = EasySharedPreferences.load(UserBean::class.java).refresh_token
        val main = openMainWithExpiredToken()
        // The village name can only appear after the token refresh lets the village query through.
        waitFor("villages after refresh") { main.findViewById<TextView>(R.id.home_rl_tv_villageInfo).text == "阳光小区" }
        val user = EasySharedPreferences.load(UserBean::class.java)
        assertEquals("manager", backend.accessTokens[user.access_token]?.username)
        // The refresh must rotate the refresh token: the stored one differs from the value read
        // before and is known to the backend.
        assertTrue(user.refresh_token != oldRefresh && backend.refreshTokens.containsKey(user.refresh_token))
    }

    @Test
    fun refusedRefreshLeadsBackToLogin() {
        val main = openMainWithExpiredToken(refuseRefresh = true)
        // With the refresh token refused too, the positive button of the timeout dialog goes back
        // to login, finishes main and clears the stored user.
        waitForDialog("您的登录已超时，请重新登录").getActionButton(DialogAction.POSITIVE).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)
        assertFalse(EasySharedPreferences.load(UserBean::class.java).isInit)
    }

    @Test
    fun refreshFailingOtherwiseEndsTheRequest() {
        // When the refresh endpoint fails with 502 instead of refusing, the original village query
        // ends with its own failure toast and does not lead to login.
        backend.failing["oauth/token"] = errorPage(502)
        openMainWithExpiredToken()
        waitForToast("小区查询失败")
    }

    @Test
    fun regexRules() {
        // As these cases show, a phone number needs a leading 1 and eleven digits. An image code
        // needs four digits and an SMS code six. A password of five characters fails and one of
        // six passes.
        assertTrue(RegexUtil.checkPhoneNumber("13800000001"))
        assertFalse(RegexUtil.checkPhoneNumber("23800000001"))
        assertFalse(RegexUtil.checkPhoneNumber("1380000000"))
        assertTrue(RegexUtil.checkImgCode("0427"))
        assertFalse(RegexUtil.checkImgCode("042"))
        assertTrue(RegexUtil.checkSmgCode("123456"))
        assertFalse(RegexUtil.checkSmgCode("12345"))
        assertFalse(RegexUtil.checkPassword("abc12"))
        assertTrue(RegexUtil.checkPassword("abc123"))
    }
}

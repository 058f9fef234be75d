/*
 * Drives MainActivity under Robolectric against the test backend. Each test signs in through
 * BackendTest, builds the activity, then lets the main looper run until the home page's network
 * answers arrive, and only then checks views, stored beans or started intents. Helpers read the
 * showing tab from which fragment tagged main_tab_0 to main_tab_3 is not hidden. They lay a
 * RecyclerView out so its view holders exist before a click, and collect MainEvents through a
 * Catcher registered on the default EventBus. Tests whose replies change nothing visible wait a
 * fixed time, so the late reply is handled and any exception fails the test.
 */
package com.ralrotix.propertymanagement.ui.home

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import cn.jpush.android.service.JPushMessageReceiver
import com.afollestad.materialdialogs.MaterialDialog
import com.haoge.easyandroid.easy.EasySharedPreferences
import com.ralrotix.propertymanagement.BackendTest
import com.ralrotix.propertymanagement.R
import com.ralrotix.propertymanagement.api.jpush.MyJPushMessageReceiver
import com.ralrotix.propertymanagement.api.jpush.MyReceiver
import com.ralrotix.propertymanagement.api.jpush.TagAliasOperatorHelper
import com.ralrotix.propertymanagement.bean.VillageBean
import com.ralrotix.propertymanagement.bean.event.HomeEvent
import com.ralrotix.propertymanagement.bean.event.MainEvent
import com.ralrotix.propertymanagement.ui.MainActivity
import com.ralrotix.propertymanagement.ui.home.Personnel.SuperPeopleActivity
import com.ralrotix.propertymanagement.ui.home.comment.CommentsActivity
import com.ralrotix.propertymanagement.ui.home.complaint_and_advice.ComplaintAndAdviceActivity
import com.ralrotix.propertymanagement.ui.home.hotline.ServiceHotLineActivity
import com.ralrotix.propertymanagement.ui.home.repairs.RepairsActivity
import com.ralrotix.propertymanagement.util.DataChangeReceiver
import com.ralrotix.propertymanagement.util.LocationHolder
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

class HomeTest : BackendTest() {
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * A getter, so it always follows the controller that the latest open or test assigned.
     */
    private val main get() = controller.get()
    private val app get() = RuntimeEnvironment.getApplication()

    private fun text(id: Int) = main.findViewById<TextView>(id).text.toString()

    /** Signs in and starts MainActivity as the login does; waits for the home page's first load. */
    private fun open(): MainActivity {
        signIn()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Both texts come from the backend's first answers for villageId 1, the one signIn stores.
        waitFor("village and notice") { text(R.id.home_rl_tv_villageInfo) == "阳光小区" && text(R.id.home_rl_tv_notice).isNotEmpty() }
        return main
    }

    /** The tab that is showing. */
    private fun tab() = (0..3).single { main.supportFragmentManager.findFragmentByTag("main_tab_$it")?.isHidden == false }

    private fun tiles() = main.findViewById<RecyclerView>(R.id.ll_rv_action)

    private fun clickItem(rv: RecyclerView, position: Int) {
        // The width is EXACTLY 1080 and the height AT_MOST 1920, so layout creates holders for the
        // visible positions. findViewHolderForAdapterPosition returns null for a position that is
        // not laid out, and the !! then fails the test.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        rv.layout(0, 0, 1080, rv.measuredHeight)
        rv.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    private fun click(id: Int) = main.findViewById<View>(id).performClick()

    /**
     * Records every MainEvent posted while it is registered, in posting order. It must be
     * unregistered afterwards, because the default bus outlives the test.
     */
    class Catcher {
        val events = mutableListOf<MainEvent>()
        @Subscribe fun on(event: MainEvent) { events += event }
    }

    @Test
    fun tabsFollowTheBarTheTilesTheEventAndTheIndex() {
        open()
        assertEquals(0, tab())
        click(R.id.main_rb_notice)
        assertEquals(1, tab())
        click(R.id.main_rb_home)
        // Tile 0 leads to tab 1, the same tab that the notice button and the more link open.
        clickItem(tiles(), 0)
        assertEquals(1, tab())
        click(R.id.main_rb_user)
        assertEquals(3, tab())
        click(R.id.main_rb_home)
        click(R.id.home_rl_tv_more)
        assertEquals(1, tab())
        click(R.id.main_rb_home)
        // Tile 5 switches to tab 2 instead of starting a screen.
        clickItem(tiles(), 5)
        assertEquals(2, tab())
        click(R.id.main_rb_user)
        // MainEvent(1, "1") is expected to show tab 2, whatever tab showed before it.
        EventBus.getDefault().post(MainEvent(1, "1"))
        assertEquals(2, tab())
        // newIntent hands an index extra to the running activity. Index 3 must both show tab 3 and
        // check the matching radio button, so the bar and the fragments stay in step.
        controller.newIntent(Intent(main, MainActivity::class.java).putExtra("index", 3))
        assertEquals(3, tab())
        assertTrue(main.findViewById<android.widget.RadioButton>(R.id.main_rb_user).isChecked)
    }

    @Test
    fun villagePickedFromTheListIsStoredAndDecidesTheAdminTiles() {
        open()
        assertEquals("3号楼电梯周日检修", text(R.id.home_rl_tv_notice))
        // The admin village shows 8 tiles and the other village shows 6; the count is how the test
        // tells that the admin tiles are present.
        waitFor("admin tiles") { tiles().adapter.itemCount == 8 }
        assertTrue(EasySharedPreferences.load(VillageBean::class.java).isAdministrator)

        click(R.id.home_rl_tv_villageInfo)
        waitFor("village list") { ShadowDialog.getShownDialogs().any { it is MaterialDialog && it.isShowing } }
        val dialog = ShadowDialog.getShownDialogs().filterIsInstance<MaterialDialog>().last()
        assertEquals(listOf("阳光小区", "绿地花园"), dialog.items!!.map { it.toString() })
        // Picking row 1 must store the id, the name and the list position together, and also write
        // the ACache key default.
        clickItem(dialog.recyclerView, 1)
        val village = EasySharedPreferences.load(VillageBean::class.java)
        assertEquals(listOf(2, "绿地花园", 1), listOf(village.villageId, village.villageName, village.position))
        // ACache.put writes the raw string into a file named by the key, so the value is read
        // straight from cacheDir/ACache/default.
        assertEquals("1", java.io.File(main.cacheDir, "ACache/default").readText())
        assertEquals("绿地花园", text(R.id.home_rl_tv_villageInfo))
        // Switching drops the two admin tiles, from 8 to 6, and the isAdministrator flag stored in
        // VillageBean follows.
        waitFor("admin tiles hidden") { tiles().adapter.itemCount == 6 }
        waitFor("newest notice of 绿地花园") { text(R.id.home_rl_tv_notice) == "花园草坪本周养护" }
        assertTrue(!EasySharedPreferences.load(VillageBean::class.java).isAdministrator)
    }

    @Test
    fun everyTileOpensItsScreen() {
        open()
        waitFor("admin tiles") { tiles().adapter.itemCount == 8 }
        // Keyed by tile position. Tiles 0 and 5 switch tabs, as the tab test shows, so they start
        // no screen here.
        val screens = mapOf(1 to RepairsActivity::class.java, 2 to ComplaintAndAdviceActivity::class.java,
            3 to ServiceHotLineActivity::class.java, 4 to CommentsActivity::class.java,
            6 to RepairsManagerActivity::class.java, 7 to SuperPeopleActivity::class.java)
        for ((position, screen) in screens) {
            clickItem(tiles(), position)
            // nextStartedActivity consumes the recorded intent, so each loop pass sees only the
            // start caused by its own click.
            assertEquals(screen.name, shadowOf(main).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun locationEventShowsTheWeatherOfThatCity() {
        open()
        // The AMap client gets no fix under Robolectric; the fix's event is posted as LocationHolder posts it.
        EventBus.getDefault().post(HomeEvent(0, "310000", ""))
        waitFor("weather") { text(R.id.home_rl_tv_temp).isNotEmpty() }
        assertEquals("上海市 4--11℃", text(R.id.home_rl_tv_temp))
        // Only the format is checked, because the date depends on the day the test runs.
        assertTrue(text(R.id.home_rl_tv_date).matches(Regex("\\d\\d月\\d\\d日 星期.")))
        // An area the weather host does not know gives no forecast, and the shown weather stays.
        EventBus.getDefault().post(HomeEvent(0, "999999", ""))
        // There is no view change to wait for, so the looper runs for 1.5 s to let the empty reply
        // arrive and be handled before the assertion.
        val known = System.currentTimeMillis() + 1500
        waitFor("the empty reply") { System.currentTimeMillis() > known }
        assertEquals("上海市 4--11℃", text(R.id.home_rl_tv_temp))

        // A reply that comes while the page has no view and the activity lives on changes nothing.
        main.supportFragmentManager.run { beginTransaction().detach(findFragmentByTag("main_tab_0")).commitNow() }
        EventBus.getDefault().post(HomeEvent(0, "310000", ""))
        // Again a fixed wait: the test passes as long as handling this reply with the fragment
        // detached throws nothing.
        val until = System.currentTimeMillis() + 1500
        waitFor("the reply") { System.currentTimeMillis() > until }
    }

    @Test
    fun leavingBeforeTheVillagesComeBack() {
        signIn()
        // Only create and start run, without resume, and the activity is destroyed before any
        // answer comes back.
        controller = Robolectric.buildActivity(MainActivity::class.java).create().start()
        val home = main.supportFragmentManager.findFragmentByTag("main_tab_0") as HomeFragment
        controller.stop().destroy()
        // The answers to the village query, and to the admin and notice queries it starts, find no view.
        waitFor("villages, then the admin tiles") { home.data.size == 8 }
        val until = System.currentTimeMillis() + 1000
        // The notice reply has nothing to check, so the test waits a fixed second for it to be
        // handled.
        waitFor("the notice") { System.currentTimeMillis() > until }
    }

    @Test
    fun networkLossShowsTheErrorViewUntilItReturns() {
        open()
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetworkInfo
        // With a null active network, NetWorkStateReceiver.isConnected returns false, so this
        // broadcast posts ConnectEvent(false).
        shadowOf(cm).setActiveNetworkInfo(null)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        waitFor("error view") { main.findViewById<View>(R.id.home_error_layout).visibility == View.VISIBLE }
        // Restoring the saved NetworkInfo turns the same broadcast into ConnectEvent(true).
        shadowOf(cm).setActiveNetworkInfo(network)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        waitFor("error view gone") { main.findViewById<View>(R.id.home_error_layout).visibility == View.GONE }
    }

    @Test
    fun pushesReachTheMainScreenAndTheHelper() {
        open()
        val catcher = Catcher().also { EventBus.getDefault().register(it) }
        // Each push calls MyReceiver directly with the given JPush action and an extra whose type
        // is propertySay.
        fun push(action: String) = MyReceiver().onReceive(app, Intent(action)
            .putExtra("cn.jpush.android.EXTRA", "{\"type\":\"propertySay\"}"))
        push("cn.jpush.android.intent.NOTIFICATION_RECEIVED")
        // A received notification only posts MainEvent(0, "0") and leaves the tab where it is.
        assertEquals(listOf(MainEvent(0, "0")), catcher.events)
        assertEquals(0, tab())

        push("cn.jpush.android.intent.NOTIFICATION_OPENED")
        // Opening the notification starts MainActivity with index 2; the shadow application
        // records the start rather than running it.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertEquals(2, started.getIntExtra("index", 0))
        // Advancing the main looper clock 200 ms runs what was posted with a delay; afterwards the
        // last event is MainEvent(0, "2") and tab 2 shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(MainEvent(0, "2"), catcher.events.last())
        assertEquals(2, tab())
        EventBus.getDefault().unregister(catcher)

        // An alias result with sequence 7; the helper is expected to keep it as lastAliasResult.
        MyJPushMessageReceiver().onReceive(app, Intent(JPushMessageReceiver.ACTION_RECEIVE_MESSAGE)
            .putExtra(JPushMessageReceiver.EXTRA_OPERATION, JPushMessageReceiver.OPERATION_ALIAS)
            .putExtra(JPushMessageReceiver.EXTRA_ALIAS, "manager").putExtra(JPushMessageReceiver.EXTRA_SEQUENCE, 7))
        assertEquals("manager", TagAliasOperatorHelper.getInstance().lastAliasResult!!.alias)
    }

    @Test
    fun hourlyTickReArmsTheLocation() {
        // No activity is built in this test, so DataChangeReceiver must already be registered for
        // ACTION_TIME_TICK by the application itself.
        assertTrue(shadowOf(app).registeredReceivers.any { it.broadcastReceiver is DataChangeReceiver && it.intentFilter.hasAction(Intent.ACTION_TIME_TICK) })
        // The tick comes once a minute; only the one in the first minute of an hour re-arms.
        for (minute in listOf(30L, 0L)) {
            // Reset before each tick, so a true value afterwards can only come from that tick.
            LocationHolder.isFirst = false
            val now = System.currentTimeMillis()
            // Moves the looper clock to 500 ms past the start of the target minute of the hour.
            // Example: with now % 3_600_000 = 1_000_000 and minute 30, (1_800_000 - 1_000_000 +
            // 3_600_000) % 3_600_000 + 500 = 800_500 ms, landing at 30:00.5. For minute 0 the
            // added 3_600_000 keeps the result positive: 2_600_500 ms, at 00:00.5 of the next
            // hour.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((minute * 60_000 - now % 3_600_000 + 3_600_000) % 3_600_000 + 500))
            app.sendBroadcast(Intent(Intent.ACTION_TIME_TICK))
            shadowOf(Looper.getMainLooper()).idle()
            // Expected true only when the tick falls in minute 0 of the hour, computed from the
            // same clock.
            assertEquals(System.currentTimeMillis() / 60_000 % 60 == 0L, LocationHolder.isFirst)
        }
    }
}

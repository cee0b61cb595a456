/*
 * Robolectric tests follow themes between the LeanCloudServer tables, the local Theme2 table and
 * the applied configuration. They cover fetching on Home resume, the store and theme dialogs,
 * daily unlocks and notices, and syncing settings with the user's record. Each theme's configs
 * JSON sets textSize to its sId, so the stored text size names the applied theme. Background work
 * is awaited by stepping the main looper in 50 ms steps with short real sleeps, and every activity
 * that is opened is destroyed in tearDown.
 */
package com.ss.berris.themes

import android.app.Activity
import android.app.NotificationManager
import android.content.*
import android.os.SystemClock
import android.view.*
import android.widget.*
import androidx.recyclerview.widget.RecyclerView
import com.activeandroid.query.Select
import com.bravonex.ApplyDailyThemeHelper
import com.ss.arison.configs.HasNewThemeEvent
import com.ss.arison.plugins.PluginSettings
import com.ss.arison.plugins.PurchaseUnlockWidgets
import com.ss.berries.R
import com.ss.berris.LongClickable
import com.ss.berris.configs.ConfigurationFragment
import com.ss.berris.configs.ThemeListAdapter
import com.ss.berris.home.Home
import com.ss.berris.impl.BerrisPreference
import com.ss.berris.terminal.TerminalActivity
import configs.RemoteConfig
import fcm.FcmPayload
import indi.shinado.piping.account.UserInfo
import indi.shinado.piping.account.UserManager
import indi.shinado.piping.config.InternalConfigs
import indi.shinado.piping.config.RestartEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.*
import java.util.concurrent.TimeUnit
import standin.leancloud.LeanCloudServer

/** Themes from the stand-in server: preload, store, dialogs, daily themes, account sync. */
@RunWith(RobolectricTestRunner::class)
class ThemesTest {
    private val server get() = LeanCloudServer.get()

    class Events { val all = ArrayList<Any>(); @Subscribe fun on(e: Any) { all.add(e) } }
    private val events = Events()
    /**
     * runCatching keeps one failing teardown from skipping the controllers after it.
     */
    private val started = ArrayList<ActivityController<*>>()
    private val app get() = RuntimeEnvironment.getApplication()
    private val pkg get() = app.packageName
    private val cfg get() = InternalConfigs(app)

    /**
     * Clearing the server first keeps rows inserted by earlier tests out of this one.
     */
    @Before fun setUp() { server.clear(); EventBus.getDefault().register(events) }
    @After fun tearDown() {
        EventBus.getDefault().unregister(events)
        started.forEach { runCatching { it.pause().stop().destroy() } }
    }

    /** Runs the main looper, 50 ms of clock a step, until cond holds (at most 500 steps). */
    private fun waitFor(what: String, cond: () -> Boolean) {
        // The real sleep gives other threads time to run, because the looper clock moves only when
        // idled.
        repeat(500) { ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); if (cond()) return; Thread.sleep(20) }
        fail("timed out waiting for $what")
    }
    /**
     * Runs 25 steps of 50 ms, about 1.25 s of looper clock, with no condition; it is used where a
     * test checks that something did not happen.
     */
    private fun settle() = repeat(25) { ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); Thread.sleep(20) }
    /** The next started activity of class c (the queue is shared by all contexts). */
    private fun next(c: Class<*>): Intent = generateSequence { shadowOf(app).nextStartedActivity }.first { it.component?.className == c.name }
    private fun remote(key: String, v: Any) = app.getSharedPreferences("remote_config", 0).edit().putString(key, "$v").commit()
    /**
     * The controller is recorded before setup, so tearDown destroys it even if setup throws.
     */
    private fun <T : Activity> open(c: Class<T>, i: Intent? = null): T =
            Robolectric.buildActivity(c, i).also { started.add(it) }.setup().get().also { ShadowLooper.idleMainLooper() }
    private fun home(i: Intent? = null) = open(Home::class.java, i)
    private fun json(sId: Int) = """{"textSize":$sId,"wallpaper":"drawable://${R.drawable.theme_placeholder}"}"""
    /** updated: "yyyy-MM" of the server's updatedAt. */
    private fun serverTheme(sId: Int, updated: String, configs: String = json(sId), image: String = "") = server.insert("Themes",
            JSONObject().put("sId", sId).put("configs", configs).put("previewUrl", "p$sId").put("image", image).put("updatedAt", "$updated-01T00:00:00.000Z"))
    /**
     * updateTime defaults to sId × 1000, so a larger sId means a newer local theme.
     */
    private fun local(sId: Int, time: Long = sId * 1000L, image: String = "") =
            Theme2().apply { this.sId = sId; configs = json(sId); updateTime = time; name = "t$sId"; this.image = image }.save()
    private fun localIds() = Select().from(Theme2::class.java).orderBy("sId").execute<Theme2>().map { it.sId }
    private fun textSize() = cfg.getTextSize(0)
    private fun str(id: Int) = app.getString(id)
    private fun <T : View> all(v: View, c: Class<T>): List<T> = (if (c.isInstance(v)) listOf(c.cast(v)!!) else listOf()) +
            ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it), c) } } ?: listOf())
    private fun exactly(n: Int) = View.MeasureSpec.makeMeasureSpec(n, View.MeasureSpec.EXACTLY)
    /**
     * A layout 20000 pixels tall lays out every row, so child index i is adapter position i.
     */
    private fun lay(v: View) { v.measure(exactly(480), exactly(20000)); v.layout(0, 0, 480, 20000) }
    /**
     * Taps with raw touch events so the adapter's click listener runs.
     */
    private fun tap(rv: RecyclerView, i: Int) {
        lay(rv)
        val c = rv.getChildAt(i)
        val t = SystemClock.uptimeMillis()
        val x = c.left + c.width / 2f; val y = c.top + c.height / 2f
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0))
        ShadowLooper.idleMainLooper()
    }
    /**
     * Inserts the user row and points the local UserInfo at the same id; with null configs, the
     * field is left out of both.
     */
    private fun user(configs: String?): String {
        val id = server.insert("Users", JSONObject().put("email", "a@b.c").also { if (configs != null) it.put("configs", configs) })
        UserManager(app).user = UserInfo().apply { this.id = id; email = "a@b.c"; this.configs = configs }
        return id
    }
    /**
     * Finds the TextView with the row's title, then walks up to the RecyclerView's direct child,
     * which is the view that takes the click.
     */
    private fun row(a: Activity, title: Int): View {
        val rv = all(a.window.decorView, RecyclerView::class.java).first { it.id == R.id.recyclerView }
        lay(rv)
        var v: View = all(rv, TextView::class.java).first { it.text == str(title) }
        while (v.parent != rv) v = v.parent as View
        return v
    }
    /**
     * home().store() only queues the start, so the TerminalActivity is built from that queued
     * intent; its only RecyclerView is the store list.
     */
    private fun store(): Pair<TerminalActivity, RecyclerView> {
        home().store()
        val store = open(TerminalActivity::class.java, next(TerminalActivity::class.java))
        return store to all(store.window.decorView, RecyclerView::class.java).single()
    }
    private fun settings(): TerminalActivity {
        ConfigurationFragment.start(app)
        return open(TerminalActivity::class.java, next(TerminalActivity::class.java))
    }

    @Test
    fun resumeFetchesNewerThemesRecordsThemAndAnnouncesTheNewest() {
        local(1)
        serverTheme(2, "2021-01")
        val newest = serverTheme(3, "2022-01")
        home()
        waitFor("themes saved") { localIds() == listOf(1, 2, 3) }
        assertEquals("3;2;", cfg.getString("newThemes", ""))
        assertEquals(newest, events.all.filterIsInstance<HasNewThemeEvent>().single().serverId)
    }

    @Test
    fun preloadKeepsValidThemesNewerThanTheNewestLocalOne() {
        // Only theme 7 is saved and marked new: 4 and 5 are not newer than the local theme, 6 has
        // unparsable configs, sId 0 is dropped and 8 has empty configs. The announcement still
        // carries 8's preview url.
        local(1, 1577836800000) // 2020-01-01
        serverTheme(4, "2019-06")
        serverTheme(5, "2020-01")
        serverTheme(6, "2021-01", configs = "not json")
        serverTheme(0, "2021-02")
        serverTheme(7, "2021-03")
        serverTheme(8, "2021-04", configs = "")
        home()
        waitFor("check done") { BerrisPreference(app).lastThemesCheckTime != 0L }
        assertEquals(listOf(1, 7), localIds())
        assertEquals("7;", cfg.getString("newThemes", ""))
        assertEquals("p8", events.all.filterIsInstance<HasNewThemeEvent>().single().previewUrl)
    }

    @Test
    fun firstLoadMarksNothingNewAndAFailedQueryIsRetriedOnTheNextResumeOnly() {
        // The first resume finds an empty server and leaves lastThemesCheckTime at 0. The next
        // resume queries again and saves theme 9 without marking it new; a later resume does not
        // fetch theme 10.
        val controller = Robolectric.buildActivity(Home::class.java).also { started.add(it) }.setup()
        settle()
        assertEquals(0L, BerrisPreference(app).lastThemesCheckTime)
        serverTheme(9, "2021-01")
        controller.pause().resume()
        waitFor("retry") { localIds() == listOf(9) }
        assertEquals("", cfg.getString("newThemes", ""))
        serverTheme(10, "2022-01")
        controller.pause().resume()
        settle()
        assertEquals(listOf(9), localIds())
    }

    @Test
    fun storeListsLocalThemesNewestFirstAndAppliesTheChosenOne() {
        // With VIP set, the store lists 12 before 11. Tapping position 1 applies 11, stores its
        // wallpaper and id, finishes the store and queues a Home restart whose action makes the
        // new Home show config_applied.
        BerrisPreference(app).setPremiumVIP(true)
        local(11); local(12)
        val (store, rv) = store()
        assertEquals(listOf(12, 11), (rv.adapter as ThemeListAdapter).data.map { it.sId })
        tap(rv, 1)
        assertEquals(11, textSize())
        assertEquals("drawable://${R.drawable.theme_placeholder}", BerrisPreference(app).getWallpaper(pkg))
        assertEquals(listOf("11"), cfg.appliedThemesIds)
        assertTrue(store.isFinishing)
        val restart = next(Home::class.java)
        assertEquals(RestartEvent.ACTION_APPLY_THEME, restart.getIntExtra("action", 0))
        home(restart)
        assertEquals(str(R.string.config_applied), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aLockedThemeIsAppliedOnlyAfterTheAd() {
        // Without VIP, tapping opens a confirm dialog. Cancel applies nothing and keeps the store
        // open; ok applies theme 13 only once the ad flow completes.
        local(13)
        val (store, rv) = store()
        tap(rv, 0)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_cancel).performClick()
        assertEquals(0, textSize())
        assertFalse(store.isFinishing)
        tap(rv, 0)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_ok).performClick()
        waitFor("applied after the ad") { textSize() == 13 }
        assertTrue(store.isFinishing)
    }

    @Test
    fun themesDialogAndConfigMenuStripApplyTheChosenTheme() {
        // Both lists put the newest first, so position 1 of the push dialog applies 14 and
        // position 0 of the menu strip applies 15. Each choice closes its dialog and appends to
        // appliedThemesIds.
        BerrisPreference(app).setPremiumVIP(true)
        local(14); local(15)
        val home = home()
        home.displayThemes("push3")
        val dialog = ShadowDialog.getLatestDialog()
        tap(dialog.findViewById(R.id.recyclerView), 1)
        assertEquals(14, textSize())
        assertFalse(dialog.isShowing)
        (home.remoteActivity as LongClickable).longClickableView!!.performLongClick()
        val menu = ShadowDialog.getLatestDialog()
        tap(menu.findViewById(R.id.themeRv), 0)
        assertEquals(15, textSize())
        assertEquals(listOf("14", "15"), cfg.appliedThemesIds)
        assertFalse(menu.isShowing)
    }

    @Test
    fun dailyDialogShowsUnlockTimesAndAppliesAnUnlockedTheme() {
        // The daily list holds 21, 22, 23 and this app's theme id, the gap is 24 hours and the
        // last push was 25 hours ago. With 21 applied, the dialog opened for 22 shows 21 as
        // applied, 22 enabled, and 23 disabled with an apply_in label.
        remote(RemoteConfig.ALARM_THEME_IDS, "21;22;23;${app.resources.getInteger(R.integer.theme_id)}")
        remote(RemoteConfig.ALARM_GAP_HOUR, 24)
        app.getSharedPreferences("berris", 0).edit().putLong("receivePushTime", System.currentTimeMillis() - 25 * 3600000L).commit()
        local(21); local(22); local(23)
        cfg.applyTheme(21)
        home(Intent(app, Home::class.java).putExtra("flag", FcmPayload.ACTION_APPLY_THEME).putExtra("themeId", 22))
        val dialog = ShadowDialog.getLatestDialog()
        val rv = dialog.findViewById<RecyclerView>(R.id.recyclerView)
        lay(rv)
        val buttons = all(rv, Button::class.java)
        assertEquals(listOf(str(R.string.applied), str(R.string.apply)), buttons.take(2).map { it.text.toString() })
        assertEquals(listOf(false, true, false), buttons.map { it.isEnabled })
        assertTrue(buttons[2].text.toString(), buttons[2].text.startsWith(str(R.string.apply_in) + " 22:"))
        // Clicking the enabled button applies 22, appends it after 21 and closes the dialog.
        buttons[1].performClick()
        assertEquals(22, textSize())
        assertEquals(listOf("21", "22"), cfg.appliedThemesIds)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun loadThemeNotifiesTheSystemOrTheConsoleOfTheNextDailyTheme() {
        // With NOTIFICATION_ALWAYS_USE_SYSTEM on, loading posts a system notification and saves
        // server themes 31 and 33, but not 32, which the server lacks; it also caches 31's banner
        // image.
        val image = "drawable://${R.drawable.theme_placeholder}"
        remote(RemoteConfig.ALARM_THEME_IDS, "31;32")
        remote(RemoteConfig.NOTIFICATION_ALWAYS_USE_SYSTEM, true)
        serverTheme(31, "2021-01", image = image)
        serverTheme(33, "2020-01")
        ApplyDailyThemeHelper().loadTheme(app, "alarm")
        val nm = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        waitFor("system notification") { nm.allNotifications.isNotEmpty() }
        assertEquals(str(R.string.new_theme_available), shadowOf(nm.allNotifications[0]).contentTitle)
        assertEquals(listOf(31, 33), localIds())
        assertEquals(image, ThemeDisplayCache.mapIdToBannerUrl[31])

        // With the flag off and Home open, the notice appears as console text instead, and no
        // second system notification is posted.
        remote(RemoteConfig.NOTIFICATION_ALWAYS_USE_SYSTEM, false)
        local(32, image = image)
        val home = home()
        ApplyDailyThemeHelper().loadTheme(app, "alarm")
        waitFor("console notice") { all(home.window.decorView, TextView::class.java).any { it.isShown && it.text.startsWith(str(R.string.new_theme_available)) } }
        assertEquals(1, nm.allNotifications.size)
    }

    @Test
    fun syncMergesThisPackagesSettingsIntoTheUsersConfigs() {
        // Syncing keeps the other package's entry in the user's configs and writes this package's
        // current textSize under this package's own key.
        user("""{"other.pkg":{"textSize":9}}""")
        cfg.setTextSize(27)
        row(settings(), R.string.title_config_sync_configs).performClick()
        val configs = { JSONObject(server.all("Users").single().getString("configs")) }
        waitFor("configs saved") { configs().has(pkg) }
        assertEquals(9, configs().getJSONObject("other.pkg").getInt("textSize"))
        assertEquals(27, configs().getJSONObject(pkg).getInt("textSize"))
    }

    @Test
    fun importAppliesThisPackagesSettingsAndClosesTheScreen() {
        // Importing applies only this package's entry, textSize and p_slot1 (which becomes plugin
        // slot 1), and then finishes the settings screen.
        user("""{"$pkg":{"textSize":41,"p_slot1":7}}""")
        val screen = settings()
        row(screen, R.string.title_config_import).performClick()
        assertEquals(41, textSize())
        assertEquals(7, PluginSettings(app).getPluginId(1))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun importWithoutConfigsForThisPackageAppliesNothing() {
        // Configs that are missing entirely, or that hold only another package's entry, both give
        // the no_configs_available toast and keep the screen open.
        for (configs in listOf(null, """{"other.pkg":{"textSize":9}}""")) {
            user(configs)
            val screen = settings()
            row(screen, R.string.title_config_import).performClick()
            assertEquals(str(R.string.no_configs_available), ShadowToast.getTextOfLatestToast())
            assertFalse(screen.isFinishing)
        }
    }

    @Test
    fun uploadSendsTheCopiedThemeToTheChosenTable() {
        (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("t", json(77)))
        val upload = open(UploadThemeActivity::class.java, Intent(app, UploadThemeActivity::class.java).putExtra("isTestServer", true))
        val (sId, name) = all(upload.window.decorView, EditText::class.java)
        val button = all(upload.window.decorView, Button::class.java).single()
        // Empty fields give the failed toast. Once they are filled, isTestServer sends the upload
        // to TestThemes, and Themes stays empty.
        button.performClick()
        assertEquals(str(R.string.failed), ShadowToast.getTextOfLatestToast())
        sId.setText("77"); name.setText("Neon")
        button.performClick()
        waitFor("uploaded") { upload.isFinishing }
        val t = server.all("TestThemes").single()
        assertEquals(listOf(77, "Neon", json(77)), listOf(t.getInt("sId"), t.getString("name"), t.getString("configs")))
        assertTrue(server.all("Themes").isEmpty())
    }

    @Test
    fun purchaseUnlockWidgetsRecordsTheAppsThemeWhenTheFlagAllows() {
        // With DISABLE_LOGIN_GO_VIP on, PurchaseUnlockWidgets records nothing. With it off, the
        // app's theme id is appended after theme 5 only once even for two events, and the same
        // list is saved on the user's server record.
        user(null)
        remote(RemoteConfig.DISABLE_LOGIN_GO_VIP, true)
        home()
        EventBus.getDefault().post(PurchaseUnlockWidgets())
        assertTrue(cfg.appliedThemesIds.isEmpty())
        remote(RemoteConfig.DISABLE_LOGIN_GO_VIP, false)
        cfg.applyTheme(5)
        EventBus.getDefault().post(PurchaseUnlockWidgets())
        EventBus.getDefault().post(PurchaseUnlockWidgets())
        val ids = "5;${app.resources.getInteger(R.integer.theme_id)}"
        assertEquals(ids, cfg.appliedThemesIds.joinToString(";"))
        waitFor("user's ids saved") { server.all("Users").single().optString("appliedThemes") == ids }
    }
}

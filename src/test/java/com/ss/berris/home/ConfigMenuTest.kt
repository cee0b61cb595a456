/*
 * Robolectric tests open Home, long-press the console to get the configuration menu, and drive its
 * rows and per-setting dialogs. They check previews on the console views, values stored in
 * InternalConfigs, BerrisPreference and PluginSettings, and events caught by Recorder. Recorder
 * gathers both bus events and analytics names into one list, so has() can check either kind.
 * Helpers always read the newest dialog, advance the paused main looper after each action, and tap
 * rows with raw touch events. Remote switches and unlocked items are written straight into
 * preferences.
 */
package com.ss.berris.home

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.flask.colorpicker.ColorPickerView
import com.ss.aris.SingleTheme
import com.ss.aris.open.console.functionality.ITextureAris.ColorType
import com.ss.arison.configs.ConsoleStyleChangeEvent
import com.ss.arison.configs.InputmethodChangeEvent
import com.ss.arison.configs.TextColorSetEvent
import com.ss.arison.configs.TextSizeChangeEvent
import com.ss.arison.configs.WallpaperSelectedEvent
import com.ss.arison.plugins.PluginSettings
import com.ss.berries.R
import com.ss.berris.StartInterstitialEvent
import com.ss.berris.analystics.Analystics
import com.ss.berris.configs.HomeConfigDialog
import com.ss.berris.configs.StartConfigEvent
import com.ss.berris.configs.keyboard.KeyboardTextColorSetEvent
import com.ss.berris.console.ConsoleLauncher
import com.ss.berris.impl.BerrisPreference
import com.ss.berris.themes.ResetEvent
import configs.FireAnalystics
import configs.RemoteConfig
import indi.shinado.piping.bridge.IConfigBridge
import indi.shinado.piping.config.InternalConfigs
import indi.shinado.piping.config.RestartEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ConfigMenuTest {
    /**
     * Collects every EventBus event through the catch-all subscriber and every analytics name
     * through logEvent, all in one list in arrival order.
     */
    class Recorder : FireAnalystics() {
        val events = ArrayList<Any>()
        @Subscribe fun on(e: Any) { events.add(e) }
        override fun logEvent(context: android.content.Context?, event: String) { events.add(event) }
    }

    lateinit var controller: ActivityController<Home>
    lateinit var home: Home
    val rec = Recorder()
    /**
     * Builds a new InternalConfigs on each access, so every read sees what had been stored by
     * then.
     */
    val configs get() = InternalConfigs(home)
    val console get() = home.mRemoteActivity as ConsoleLauncher
    val text get() = console.longClickableView as TextView
    /**
     * This is the most recently created dialog, so after an action that opens a new dialog, this
     * refers to that new one.
     */
    val dialog: Dialog get() = ShadowDialog.getLatestDialog()

    @Before
    fun start() {
        // setup() runs the activity up to resumed; the recorder is registered only afterwards, so
        // events posted during start-up are not recorded.
        controller = Robolectric.buildActivity(Home::class.java).setup()
        home = controller.get()
        idle()
        EventBus.getDefault().register(rec)
        Analystics.addAnalystics(rec)
    }

    @After
    fun stop() {
        EventBus.getDefault().unregister(rec)
        controller.pause().stop().destroy()
    }

    /**
     * With the default of 0 ms this runs only tasks that are already due. A larger value moves the
     * paused clock forward and also runs delayed tasks, such as the 100 ms ad waits below.
     */
    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Stores the string form of the value, so true becomes "true" and 2 becomes "2"; commit()
     * writes synchronously before the next read.
     */
    fun remote(key: String, value: Any) = home.getSharedPreferences("remote_config", 0).edit().putString(key, "$value").commit()
    /**
     * Items are separated by semicolons, so "typeface;color" unlocks two rows at once.
     */
    fun unlock(item: String) = BerrisPreference(home).addUnlockedItems(item)
    fun click(id: Int) = dialog.findViewById<View>(id).performClick().also { idle() }
    fun rv(id: Int = R.id.tutorial_rv): RecyclerView = dialog.findViewById(id)

    /**
     * Taps with touch events so that the adapter's own click listener runs. The 400 ms idle runs
     * delayed looper work first, and findViewByPosition must find a laid-out row or the !! throws.
     */
    fun tap(rv: RecyclerView, pos: Int) {
        idle(400)
        val v = rv.layoutManager!!.findViewByPosition(pos)!!
        val x = v.x + v.width / 2f
        val y = v.y + v.height / 2f
        val t = SystemClock.uptimeMillis()
        // DOWN and UP at the same point, 20 ms apart, make a single tap.
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0))
        idle()
    }

    fun premium() = dialog.findViewById<View>(R.id.go_premium_title) != null
    /**
     * The status bar is the first child of the console text's parent; style previews toggle its
     * visibility and colour previews change its text colour.
     */
    fun bar() = (text.parent as ViewGroup).getChildAt(0) as TextView
    /**
     * Long-pressing the console's long-clickable view opens the menu, and idling lets the dialog
     * show before it is returned.
     */
    fun menu(): HomeConfigDialog {
        console.longClickableView!!.performLongClick()
        idle()
        return dialog as HomeConfigDialog
    }

    fun rows() = menu().findViewById<RecyclerView>(R.id.recyclerView)
    /**
     * Returns, for each of the first seven rows, whether that row's lock icon is shown.
     */
    fun locks() = rows().let { rv ->
        idle(400)
        (0 until 7).map { rv.layoutManager!!.findViewByPosition(it)!!.findViewById<View>(R.id.home_config_locked).isShown }
    }

    fun title() = "${dialog.findViewById<TextView>(R.id.tutorial_title).text}"
    fun has(check: (Any) -> Boolean) = assertTrue(rec.events.any(check))

    @Test
    fun menuLocksStyleRowsAndClosingShowsAnAd() {
        // By default rows 1 to 5 are locked and rows 0 and 6 are not; cancelling the menu logs
        // ad_displayed once 100 ms have passed.
        assertEquals(listOf(false, true, true, true, true, true, false), locks())
        dialog.cancel()
        idle(100)
        has { it == "ad_displayed" }
    }

    @Test
    fun locksFollowRemoteSwitchAndUnlockedItems() {
        // Unlocking typeface and color clears the locks on rows 2 and 5; turning the remote lock
        // switch off clears every lock, whatever items are unlocked.
        unlock("typeface;color")
        assertEquals(listOf(false, true, false, true, true, false, false), locks())
        remote(RemoteConfig.LOCK_CONFIG_AVAILABLE, false)
        assertEquals(List(7) { false }, locks())
    }

    @Test
    fun lockedRowGoesToPremiumUnlockedOpensItsDialog() {
        // A locked row opens the premium view; once console is unlocked, the same row opens its
        // own dialog, with the list shown and the tutorial title hidden.
        tap(rows(), 1)
        assertTrue(premium())
        unlock("console")
        tap(rows(), 1)
        assertTrue(dialog.findViewById<View>(R.id.tutorial_rv).isShown)
        assertFalse(dialog.findViewById<View>(R.id.tutorial_title).isShown)
    }

    @Test
    fun exitRowOnlyForDefaultHomeOpensHomeSettings() {
        val pm = shadowOf(home.packageManager)
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        // Registers a home-category resolver for the given package. While another package handles
        // home, the menu has seven rows; once this app is the handler, an eighth row at position 7
        // opens the home settings screen.
        fun default(pkg: String) = pm.addResolveInfoForIntent(intent, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = pkg; name = "H" } })
        default("other.home")
        assertEquals(7, rows().adapter!!.itemCount)
        pm.removeResolveInfosForIntent(intent, "other.home")
        default(home.packageName)
        tap(rows(), 7)
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(home).nextStartedActivity.action)
    }

    @Test
    fun wallpaperColourPreviewsStoresAndShows() {
        tap(rows(), 0)
        click(R.id.btn_from_plate)
        // Touching a third of the way across the picker selects a colour, which is previewed as
        // the background of the preview view. The positive button stores that colour as its
        // decimal string, draws it on the wallpaper view and resets the preview to transparent.
        val picker = dialog.findViewById<ViewGroup>(android.R.id.content).let { find(it, ColorPickerView::class.java) }!!
        val t = SystemClock.uptimeMillis()
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, picker.width / 3f, picker.height / 2f, 0))
        val colour = picker.selectedColor
        assertEquals(colour, (console.wallpaperPreviewView.background as ColorDrawable).color)
        (dialog as android.app.AlertDialog).getButton(Dialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("$colour", BerrisPreference(home).getWallpaper(home.packageName))
        assertEquals(colour, (console.wallpaperView.drawable as ColorDrawable).color)
        assertEquals(Color.TRANSPARENT, (console.wallpaperPreviewView.background as ColorDrawable).color)
    }

    @Test
    fun wallpaperImageAsksPermissionsThenPicks() {
        home.config(IConfigBridge.WALLPAPER)
        click(R.id.btn_from_file)
        assertTrue(shadowOf(home).lastRequestedPermission.requestedPermissions.isNotEmpty())
        // Granting both permissions (0 is PERMISSION_GRANTED) starts the content picker; a result
        // of -1 is RESULT_OK, and the returned URI string becomes the stored wallpaper.
        home.onRequestPermissionsResult(home.MY_PERMISSIONS_REQUEST, arrayOf("r", "w"), intArrayOf(0, 0))
        val pick = shadowOf(home).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        shadowOf(home).receiveResult(pick.intent, -1, Intent().setData(Uri.parse("file:///sdcard/wp.png")))
        idle()
        assertEquals("file:///sdcard/wp.png", BerrisPreference(home).getWallpaper(home.packageName))
    }

    @Test
    fun systemWallpaperDimensionOpensChooser() {
        // The system_wallpaper meta-data flag enables the from-system choice, which starts a
        // chooser that wraps ACTION_SET_WALLPAPER.
        shadowOf(home.packageManager).getInternalMutablePackageInfo(home.packageName).applicationInfo!!
                .metaData = Bundle().apply { putBoolean("system_wallpaper", true) }
        home.config(IConfigBridge.WALLPAPER)
        click(R.id.btn_from_system)
        val chooser = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(Intent.ACTION_SET_WALLPAPER, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.action)
    }

    /**
     * Searches depth-first, checking a parent before its children, and returns the first view of
     * type c, or null when there is none.
     */
    fun <T> find(v: View, c: Class<T>): T? = if (c.isInstance(v)) c.cast(v)
    else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), c) } }

    @Test
    fun consoleStylePreviewsAndUnlockedApplyStores() {
        unlock("console")
        // Posting StartConfigEvent opens the same dialog as home.config. Tapping style 2 posts the
        // change and hides the bar as a preview, and while console is unlocked, the apply button
        // stores the style at once.
        EventBus.getDefault().post(StartConfigEvent(IConfigBridge.CONSOLE))
        tap(rv(), 2)
        has { it is ConsoleStyleChangeEvent && it.style == 2 }
        assertEquals(View.GONE, bar().visibility)
        click(R.id.btn_earn_points)
        assertEquals(2, configs.getConsoleStyle())
    }

    @Test
    fun cancelRevertsAndLockedApplyWaitsForTheAd() {
        // Cancelling undoes the preview and shows the bar again; while console is locked, the
        // apply button stores nothing until the 100 ms ad delay has passed.
        home.config(IConfigBridge.CONSOLE)
        tap(rv(), 2)
        assertEquals(View.GONE, bar().visibility)
        dialog.cancel()
        idle()
        assertEquals(View.VISIBLE, bar().visibility)

        home.config(IConfigBridge.CONSOLE)
        tap(rv(), 2)
        dialog.findViewById<View>(R.id.btn_earn_points).performClick()
        assertEquals(0, configs.getConsoleStyle())
        idle(100)
        assertEquals(2, configs.getConsoleStyle())
    }

    @Test
    fun textResultsKeyboardStoreTheirPick() {
        // In each dialog the tapped position is the value stored: position 1 of the typeface list
        // is digital.ttf, then result view 3 and keyboard style 5.
        unlock("typeface;result;keyboard")
        val before = text.typeface
        home.config(IConfigBridge.TEXT)
        tap(rv(), 1)
        assertTrue(before != text.typeface)
        click(R.id.btn_earn_points)
        assertEquals("digital.ttf", configs.getTerminalTypeface(""))
        home.config(IConfigBridge.RESULT)
        tap(rv(), 3)
        click(R.id.btn_earn_points)
        assertEquals(3, configs.getResultView())
        home.config(IConfigBridge.KEYBOARD)
        tap(rv(), 5)
        click(R.id.btn_earn_points)
        assertEquals(5, configs.getKeyboardStyle(0))
    }

    @Test
    fun colourRowPreviewsClosingAsksNoRestoresAndDoneStores() {
        // Cancelling after a colour preview opens an AlertDialog, whose negative button restores
        // the theme colour; btn_done instead stores the previewed colour as the THEME text colour.
        unlock("color")
        home.config(IConfigBridge.COLOR)
        tap(rv(R.id.colorRecyclerView), 1)
        assertEquals(Color.parseColor("#29B6F6"), bar().currentTextColor)
        dialog.cancel()
        idle()
        (dialog as AlertDialog).getButton(Dialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(SingleTheme().colorTheme, bar().currentTextColor)
        home.config(IConfigBridge.COLOR)
        tap(rv(R.id.colorRecyclerView), 1)
        click(R.id.btn_done)
        assertEquals(Color.parseColor("#29B6F6"), configs.getTextColor(ColorType.THEME, 0))
    }

    @Test
    fun keyboardPresetStoresAllAndButtonOpensSettings() {
        // Preset position 1 stores keyboard style 2 together with its text and button colours, and
        // posts InputmethodChangeEvent.
        home.selectKeyboardStyle()
        tap(rv(R.id.recyclerView), 1)
        assertEquals(2, configs.getKeyboardStyle(0))
        assertEquals(-11287530, configs.getKeyboardTextColor(0))
        assertEquals(-195903211, configs.getKeyboardButtonColor(0))
        has { it is InputmethodChangeEvent }
        // The keyboard is the last child of the text's parent; the first key of its second row
        // shows the stored text colour and has no background.
        val keyboard = (text.parent as ViewGroup).let { it.getChildAt(it.childCount - 1) as ViewGroup }
        val q = (keyboard.getChildAt(1) as ViewGroup).getChildAt(0) as TextView
        assertEquals(-11287530, q.currentTextColor)
        assertNull(q.background)
        home.selectKeyboardStyle()
        click(R.id.btn_config_keyboard)
        assertNotNull(shadowOf(home).nextStartedActivity)
    }

    @Test
    fun pluginPickedOnConsoleSlotIsStoredAndShown() {
        // Console plugin view 0 maps to slot 1 in PluginSettings; picking position 1 stores plugin
        // id 2, draws the globe icon and requests an interstitial from PLUGINS.
        console.pluginViews[0].performClick()
        idle()
        tap(rv(R.id.recyclerView), 1)
        assertEquals(2, PluginSettings(home).getPluginId(1))
        assertEquals(R.drawable.plugin_globe, shadowOf(console.pluginViews[0].drawable).createdFromResId)
        has { it is StartInterstitialEvent && it.from == StartInterstitialEvent.From.PLUGINS }
    }

    @Test
    fun colourTemplatesKeepWhiteTextOnSolidKeysAndADeclinedPreviewRestoresTheStoredColours() {
        // With keyboard style 3 the template forces white key text and stores the button colour.
        // With style 0, dismissing before any pick asks nothing; dismissing after a pick asks, and
        // declining posts the stored white text colour again.
        configs.setKeyboardStyle(3)
        home.selectColorTemplate("test")
        tap(rv(R.id.colorRecyclerView), 1)
        has { it is KeyboardTextColorSetEvent && it.value == Color.WHITE }
        click(R.id.btn_done)
        assertEquals(Color.WHITE, configs.getKeyboardTextColor(0))
        assertEquals(Color.parseColor("#29B6F6"), configs.getKeyboardButtonColor(0))

        configs.setKeyboardStyle(0)
        home.selectColorTemplate("test")
        dialog.dismiss()
        idle()
        assertFalse(dialog is AlertDialog)
        home.selectColorTemplate("test")
        tap(rv(R.id.colorRecyclerView), 2)
        dialog.dismiss()
        idle()
        (dialog as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(Color.WHITE, rec.events.filterIsInstance<KeyboardTextColorSetEvent>().last().value)
    }

    @Test
    fun widgetsApplyUnlockedLockedGoPremiumV2Switch() {
        // Position 0 is locked and leads to premium. After unlocking widget3, position 2 stores
        // widget id 3 and shows the map drawable, and the V2 remote switch gives a list of nine
        // items.
        home.selectConsole()
        tap(rv(R.id.recyclerView), 0)
        assertTrue(premium())
        unlock("widget3")
        home.selectConsole()
        tap(rv(R.id.recyclerView), 2)
        assertEquals(3, configs.getConsoleWidgetId())
        assertEquals(R.drawable.c_widget_map, shadowOf(console.widgetView.drawable).createdFromResId)
        has { it is StartInterstitialEvent && it.from == StartInterstitialEvent.From.WIDGET }
        remote(RemoteConfig.SELECT_CONSOLW_WIDGET_USE_V2, true)
        home.selectConsole()
        assertEquals(9, rv().adapter!!.itemCount)
    }

    @Test
    fun pluginDialogVersionsAndRules() {
        // The callback receives a plugin id and whether it is applied. In the default version,
        // position 4 is locked. In version 2, apply sends (1, false) at once and (1, true) after
        // the 100 ms ad; tapping position 1 previews id 2, and cancelling reapplies the current id
        // 3 as (3, true). Version 3 does the same on dismiss.
        val picks = ArrayList<Pair<Int, Boolean>>()
        val select: (Int, Boolean) -> Unit = { id, applied -> picks.add(id to applied) }
        home.selectPlugins(1, 3, select)
        tap(rv(R.id.recyclerView), 4)
        assertTrue(premium())
        remote(RemoteConfig.SELECT_PLUGINS_VERSION, 2)
        home.selectPlugins(1, 3, select)
        tap(rv(R.id.recyclerView), 0)
        dialog.findViewById<View>(R.id.btn_earn_points).performClick()
        assertEquals(listOf(1 to false), picks)
        idle(100)
        assertEquals(listOf(1 to false, 1 to true), picks)
        home.selectPlugins(1, 3, select)
        tap(rv(R.id.recyclerView), 1)
        dialog.cancel()
        idle()
        assertEquals(listOf(2 to false, 3 to true), picks.drop(2))
        remote(RemoteConfig.SELECT_PLUGINS_VERSION, 3)
        home.selectPlugins(1, 3, select)
        tap(rv(R.id.recyclerView), 1)
        dialog.dismiss()
        idle()
        assertEquals(listOf(2 to false, 3 to true), picks.drop(4))
    }

    @Test
    fun tutorialOrderTitlesSkipsAndClicks() {
        val answers = ArrayList<Boolean>()
        // Each step's title is read before its taps, and then the step is skipped. Steps with 2, 1
        // and 1 taps go from 1/5 to 2/5, then to 4/5, then to 5/5. On the last step the skip label
        // becomes skip_all and closes the dialog; the callback receives true once, and home.click
        // counts all four taps.
        home.startTutorial { answers.add(it) }
        click(R.id.btn_yes)
        assertEquals(home.getString(R.string.skip), dialog.findViewById<TextView>(R.id.btn_skip).text)
        val titles = listOf(2, 1, 1).map { taps ->
            title().also { repeat(taps) { tap(rv(), it) }; click(R.id.btn_skip) }
        } + title()
        assertEquals(listOf("Tutorial(1/5)", "Tutorial(2/5)", "Tutorial(4/5)", "Tutorial(5/5)"), titles)
        assertEquals(home.getString(R.string.skip_all), dialog.findViewById<TextView>(R.id.btn_skip).text)
        click(R.id.btn_skip)
        assertFalse(dialog.isShowing)
        assertEquals(listOf(true), answers)
        assertEquals(4, home.click)
    }

    @Test
    fun tutorialRestartIntentResumesAtText() {
        // A TUTORIAL restart intent with extraValues "3" reopens the tutorial at step 4/5, with
        // the click count set to 3.
        val c = Robolectric.buildActivity(Home::class.java, Intent().putExtra("action", RestartEvent.TUTORIAL).putExtra("extraValues", "3")).setup()
        idle()
        assertEquals("Tutorial(4/5)", title())
        assertEquals(3, c.get().click)
        c.pause().stop().destroy()
    }

    @Test
    fun homeEventsReachConsoleAndResetRestarts() {
        val bus = EventBus.getDefault()
        // Bus events reach the console at once. textSize is in pixels, so dividing by
        // scaledDensity gives back the 20 sp. ResetEvent restores the base colour and starts Home
        // again.
        bus.post(TextColorSetEvent(ColorType.BASE, Color.RED))
        bus.post(TextSizeChangeEvent(20))
        bus.post(WallpaperSelectedEvent("${Color.BLUE}"))
        assertEquals(Color.RED, text.currentTextColor)
        assertEquals(20f, text.textSize / home.resources.displayMetrics.scaledDensity)
        assertEquals(Color.BLUE, (console.wallpaperView.drawable as ColorDrawable).color)
        bus.post(ResetEvent())
        assertEquals(SingleTheme().colorBase, text.currentTextColor)
        assertEquals(Home::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }
}

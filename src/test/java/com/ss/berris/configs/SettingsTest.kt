/*
 * Drives the configuration screens the way a user would and checks what they store and post.
 * SettingsUi starts Home or a TerminalActivity from the intent the code under test started, pulls
 * the ConfigurationFragment out of it, and acts on rows, dialogs and RecyclerViews with real touch
 * events. A subscriber on type Any records every EventBus post between `register` and
 * `unregister`. Each test taps a row, works the dialog that opens, and then compares values read
 * through InternalConfigs and the recorded events. After every interaction the code idles the main
 * looper so the posted work has run before anything is asserted.
 */
package com.ss.berris.configs

import android.app.*
import android.content.*
import android.content.pm.*
import android.net.Uri
import android.os.*
import android.view.*
import android.widget.*
import androidx.recyclerview.widget.RecyclerView
import com.aigestudio.wheelpicker.WheelPicker
import com.ss.aris.open.console.functionality.ITextureAris.ColorType
import com.ss.arison.configs.*
import com.ss.arison.plugins.PluginFactory
import com.ss.berries.R
import com.ss.berries.R.id as I
import com.ss.berries.R.string as S
import com.ss.berris.ConfigUtils
import com.ss.berris.billings.PremiumChangeEvent
import com.ss.berris.configs.contacts.*
import com.ss.berris.configs.keyboard.KeyboardStyleSetEvent
import com.ss.berris.home.Home
import com.ss.berris.impl.BerrisPreference
import com.ss.berris.terminal.TerminalActivity
import com.ss.berris.tutorial.ConfigPopupWindowDialog
import indi.shinado.piping.bridge.IConfigBridge
import indi.shinado.piping.config.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.*
import java.io.File
import java.util.concurrent.TimeUnit

/** Opens screens and acts on their views as a user would; records every event posted meanwhile. */
abstract class SettingsUi {
    /**
     * Subscribing to Any receives every posted event, because EventBus delivers to supertype
     * subscribers by default; `all` keeps them in posting order.
     */
    class Events {
        val all = ArrayList<Any>()
        @Subscribe fun on(e: Any) { all.add(e) }
        inline fun <reified T> of() = all.filterIsInstance<T>()
    }

    val events = Events()

    /**
     * Registered before each test and unregistered after it, so every list of events belongs to
     * one test only.
     */
    @Before fun register() = EventBus.getDefault().register(events)
    private val homes = ArrayList<ActivityController<Home>>()
    @After fun unregister() {
        EventBus.getDefault().unregister(events)
        // Every Home started through `startHome` is paused, stopped and destroyed, ending its
        // lifecycle before the next test.
        homes.forEach { it.pause().stop().destroy() }
    }

    val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Builds a new InternalConfigs on each call; assertions call it after the interaction they
     * check.
     */
    fun cfg() = InternalConfigs(app)
    /**
     * With 0, only tasks already due run; a positive `ms` also advances the clock for delayed
     * tasks.
     */
    fun idle(ms: Long = 0) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)
    /**
     * The most recently shown dialog, so it must be called right after the tap that opens the
     * wanted dialog.
     */
    fun dialog(): Dialog = ShadowDialog.getLatestDialog()
    fun startHome(): Home = Robolectric.buildActivity(Home::class.java).setup().also { homes.add(it); idle() }.get()
    private fun exactly(n: Int) = View.MeasureSpec.makeMeasureSpec(n, View.MeasureSpec.EXACTLY)
    /**
     * An exact 480×8000 layout makes a RecyclerView bind even rows far down, so
     * `findViewHolderForAdapterPosition` finds them.
     */
    fun lay(v: View) { v.measure(exactly(480), exactly(8000)); v.layout(0, 0, 480, 8000) }
    /**
     * Depth-first, with the root before its children, so indexes into the result follow view-tree
     * order.
     */
    fun <T : View> find(v: View, c: Class<T>): List<T> =
            (if (c.isInstance(v)) listOf(c.cast(v)!!) else listOf()) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { find(g.getChildAt(it), c) } } ?: listOf())

    /** Finger down at (x, y), moved by each dy, then up. */
    fun gesture(v: View, x: Float, y: Float, vararg dys: Float) {
        // All events share downTime t, and move i is stamped t+10(i+1). For example, dys (20, 40)
        // gives moves at t+10 and t+20 and an up at t+100 at y+40; with no dys it is a plain tap
        // at (x, y).
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        dys.forEachIndexed { i, dy -> v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10L * i + 10, MotionEvent.ACTION_MOVE, x, y + dy, 0)) }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y + (dys.lastOrNull() ?: 0f), 0))
        idle()
    }

    /**
     * The `!!` throws when the position is not bound after layout.
     */
    fun RecyclerView.row(pos: Int): View { lay(this); return findViewHolderForAdapterPosition(pos)!!.itemView }
    /**
     * A down and an up at the row's centre, dispatched to the RecyclerView itself, so its own
     * touch handling picks the row.
     */
    fun RecyclerView.tap(pos: Int) = row(pos).let { gesture(this, (it.left + it.right) / 2f, (it.top + it.bottom) / 2f) }
    fun Dialog.click(id: Int) { findViewById<View>(id).performClick(); idle() }
    fun Dialog.rv(id: Int): RecyclerView = findViewById(id)
    /**
     * Fills the input dialog's field and presses its done button.
     */
    fun type(text: String) = dialog().run { findViewById<EditText>(I.config_input_input).setText(text); click(I.config_input_btn_done) }
    fun choose(i: Int) = shadowOf(dialog() as AlertDialog).clickOnItem(i)
    /**
     * Index `i` counts every ImageView inside every ScrollView of the latest dialog, in tree
     * order.
     */
    fun chooseImage(i: Int) = find(dialog().window!!.decorView, ScrollView::class.java).flatMap { find(it, ImageView::class.java) }[i].performClick()

    lateinit var screen: ActivityController<TerminalActivity>

    /** The fragment of the TerminalActivity that the intent starts. */
    inline fun <reified T> show(i: Intent): T {
        // The activity is built from the captured intent and driven through setup; the fragment
        // sits in the framework container `android.R.id.content`.
        screen = Robolectric.buildActivity(TerminalActivity::class.java, i).setup()
        idle()
        return screen.get().fragmentManager.findFragmentById(android.R.id.content) as T
    }

    fun open(config: Int = 0): ConfigurationFragment {
        // `start` only queues an activity start on the application; `nextTerminal` then picks the
        // intent up from the shadow.
        ConfigurationFragment.start(app, null, config)
        return show(nextTerminal())
    }

    /**
     * Group headers are skipped, since one can carry the same title as a row.
     */
    fun ConfigurationFragment.row(title: Int) = adapter.data.first { it.title == title && it.type != ConfigItem.TYPE_GROUP }
    fun ConfigurationFragment.tap(title: Int) {
        // The row's index in `adapter.data` is used as its adapter position.
        view!!.findViewById<RecyclerView>(I.recyclerView).row(adapter.data.indexOf(row(title))).performClick(); idle()
    }
    val ConfigurationFragment.titles get() = adapter.data.map { it.title }

    fun nextTerminal(): Intent {
        // Pops started activities and discards those that do not target TerminalActivity. When the
        // queue runs empty, the `!!` throws.
        while (true) shadowOf(app).nextStartedActivity!!.let { if (it.component?.className == TerminalActivity::class.java.name) return it }
    }
}

@RunWith(RobolectricTestRunner::class)
class SettingsTest : SettingsUi() {
    @Test
    fun settingsFromHomeShowRowKindsAndStoreTaps() {
        startHome().config(IConfigBridge.SETTINGS)
        val f = show<ConfigurationFragment>(nextTerminal())
        // The settings list shows every row type from 0 to 4.
        assertEquals((0..4).toSet(), f.adapter.data.map { it.type }.toSet())
        f.tap(S.title_config_plugins_enabled)
        assertFalse(cfg().showPlugins())
        assertFalse(events.of<WidgetsEnableChangeEvent>().single().enabled)
        // Choosing item 4 stores a gap of 5 and posts 5, yet the row shows "4", so index and
        // stored value differ by one.
        f.tap(S.title_config_input_window_frequency); choose(4)
        assertEquals(5, cfg().windowTypeGap)
        assertEquals(5, events.of<InputWindowFrequencyChangeEvent>().single().gap)
        assertEquals("4", f.row(S.title_config_input_window_frequency).value)
    }

    @Test
    fun textDialogsAndPickersStoreTheirValues() {
        // VIP status keeps the premium lock, seen in `lockedRowsAskForPremiumUntilUnlockedOrVip`,
        // off these rows.
        BerrisPreference(app).setPremiumVIP(true)
        val f = open()
        f.tap(S.title_config_init_text); type("hello")
        f.tap(S.title_config_user_name); type("neo")
        val c = cfg()
        assertEquals(listOf("hello", "neo"), listOf(c.initText, c.userName))

        f.tap(S.title_config_text_size)
        val wheel = dialog() as androidx.appcompat.app.AlertDialog
        // Wheel position 3 maps to a stored text size of 8.
        find(wheel.window!!.decorView, WheelPicker::class.java)[0].selectedItemPosition = 3
        wheel.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        assertEquals(8, c.getTextSize(0))
        assertEquals(8, events.of<TextSizeChangeEvent>().single().size)

        f.tap(S.title_config_console_bar_color)
        val picker = dialog() as AlertDialog
        // The ARGB text "#FF123456" is stored as the int 0xFF123456.
        find(picker.window!!.decorView, EditText::class.java)[0].setText("#FF123456")
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        val color = 0xFF123456.toInt()
        assertEquals(color, c.getTextColor(ColorType.TERMINAL_BAR, 0))
        assertEquals(color, events.of<TextColorSetEvent>().single().value)
    }

    @Test
    fun popupWindowsFromPresetsPluginsAndFiles() {
        val f = open()
        f.tap(S.title_config_input_window_customize)
        // Advances the clock 200 ms before the window list is touched.
        val d = dialog(); idle(200)
        d.rv(I.select_popup_window_rv).tap(1)
        assertEquals("drawable://window_img_2", cfg().windowTypeList)
        d.click(I.btn_add); dialog().click(I.btn_from_plugin)
        dialog().rv(I.select_plugins_rv).tap(0)
        val plugin = "drawable://${PluginFactory.getAll()[0].preview}"
        assertEquals("drawable://window_img_2;$plugin", cfg().windowTypeList)

        d.click(I.btn_add); dialog().click(I.btn_local_file)
        val a = shadowOf(f.activity)
        val request = a.nextStartedActivityForResult
        val file = File(app.cacheDir, "w.png").apply { writeBytes(byteArrayOf(1)) }
        a.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        assertEquals("drawable://window_img_2;$plugin;file://${file.path}", cfg().windowTypeList)
    }

    @Test
    fun iconPacksAndContactsPostTheirEvents() {
        val f = open()
        // Polls up to 250 times, sleeping 20 ms each, for about 5 s in all, because the icon-pack
        // row appears only some time after the screen opens.
        repeat(250) { if (S.title_config_icon_pack !in f.titles) { Thread.sleep(20); idle() } }
        f.tap(S.title_config_icon_pack)
        val packs = (dialog() as AlertDialog).listView.adapter
        assertEquals(listOf("Icon1", "Icon2", "Icon3", "Icon4", "Default"), (0 until packs.count).map { "${packs.getItem(it)}" })
        choose(2)
        // The pack is stored as "package:resource id"; choice 2 is the resource ic_file_3.
        assertEquals("${app.packageName}:${R.drawable.ic_file_3}", cfg().iconPack)
        assertEquals(1, events.of<ConfigUtils.IconRefreshEvent>().size)

        f.tap(S.title_config_result_contact)
        assertTrue(cfg().isContactsEnabled)
        // Enabling contacts sets the flag and starts the system permission request, whose intent
        // lists the requested names.
        val asked = shadowOf(f.activity).nextStartedActivityForResult.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        assertTrue(android.Manifest.permission.READ_CONTACTS in asked)
        // An all-zero result array means every permission was granted (PERMISSION_GRANTED is 0),
        // which posts EnableContactEvent.
        f.onRequestPermissionsResult(0, asked, IntArray(asked.size))
        assertEquals(1, events.of<EnableContactEvent>().size)
        f.tap(S.title_config_result_contact)
        assertFalse(cfg().isContactsEnabled)
        assertEquals(1, events.of<DisableContactEvent>().size)
    }

    @Test
    fun colourTemplateApplyWritesItsFourColours() {
        val f = open()
        f.view!!.findViewById<RecyclerView>(I.themesRv).tap(1)
        dialog().click(I.btn_apply)
        val t = ColorTemplateFactory.getTemplates()[1]
        val c = cfg()
        assertEquals(listOf(t.text, t.theme, t.result, t.keyboard), listOf(c.getTextColor(ColorType.BASE, 0),
                c.getTextColor(ColorType.THEME, 0), c.getTextColor(ColorType.PIPE, 0), c.getKeyboardButtonColor(0)))
        // Four colours are stored, yet only three TextColorSetEvents are posted, and applying
        // finishes the activity.
        assertEquals(3, events.of<TextColorSetEvent>().size)
        assertTrue(f.activity.isFinishing)
    }

    @Test
    fun popupWindowSettingsFromHomeStoreAndPost() {
        startHome().config(IConfigBridge.POPUP_WINDOW)
        val d = dialog() as ConfigPopupWindowDialog
        val rv = d.rv(I.config_popup_window_rv)
        // Rows 1 and 2 toggle the execute and input windows; row 4 opens the frequency list, where
        // choice 0 stores a gap of 1.
        rv.row(1).performClick(); rv.row(2).performClick()
        rv.row(4).performClick(); choose(0)
        val c = cfg()
        assertEquals(listOf(true, true, 1), listOf(c.isWindowExecuteEnabled, c.isWindowTypeEnabled, c.windowTypeGap))
        assertTrue(events.of<ExecuteWindowEnableChangeEvent>().single().enabled)
        assertTrue(events.of<InputWindowEnableChangeEvent>().single().enabled)
        assertEquals(1, events.of<InputWindowFrequencyChangeEvent>().single().gap)

        rv.row(3).performClick(); idle(200)
        val windows = dialog()
        windows.rv(I.select_popup_window_rv).tap(0)
        windows.click(I.btn_add); dialog().click(I.btn_from_plugin)
        dialog().rv(I.select_plugins_rv).tap(1)
        assertEquals("drawable://window_img_1;plugin://2?drawable=${PluginFactory.getAll()[1].preview}", c.windowTypeList)
        d.click(I.btn_more)
        // The "more" button opens the full settings, where the text size row reads "14".
        assertEquals("14", show<ConfigurationFragment>(nextTerminal()).row(S.title_config_text_size).value)
    }

    @Test
    fun lockedRowsAskForPremiumUntilUnlockedOrVip() {
        // Unlocking the "keyboard" item frees the keyboard style row only; the font row stays
        // locked.
        BerrisPreference(app).addUnlockedItems("keyboard")
        val f = open()
        val font = f.row(S.title_config_font).value
        f.tap(S.title_config_font)
        assertNotNull(dialog().findViewById<View>(I.premium_dialog_title_tv))
        // Behind the lock, the tap opens the premium dialog and leaves the value unchanged.
        assertEquals(font, f.row(S.title_config_font).value)

        assertFalse(f.row(S.title_config_keyboard_style).locked)
        f.tap(S.title_config_keyboard_style); chooseImage(2)
        assertEquals(2, cfg().getKeyboardStyle(0))
        assertEquals(2, events.of<KeyboardStyleSetEvent>().single().value)

        EventBus.getDefault().post(PremiumChangeEvent(true))
        // A premium change to true unlocks every row in the open list at once.
        assertTrue(f.adapter.data.none { it.locked })
    }

    @Test
    fun inputMethodSwapsKeyboardRowsForSystemRow() {
        val f = open(ConfigurationFragment.CONFIG_KEYBOARD)
        val keyboard = f.titles
        assertEquals(11, keyboard.size)
        f.tap(S.title_config_input_method); choose(1)
        // Choosing input method 1 cuts the 11 keyboard rows down to the first three plus the
        // status-bar row; choosing 0 brings all 11 back.
        assertEquals(keyboard.take(3) + S.title_config_show_status_bar, f.titles)
        assertEquals(1, cfg().getInputMethod(0))
        f.tap(S.title_config_input_method); choose(0)
        assertEquals(keyboard, f.titles)
        assertEquals(0, cfg().getInputMethod(1))
        assertEquals(listOf(1, 0), events.of<InputmethodChangeEvent>().map { it.method })
    }

    @Test
    fun autoInputAddsAndRemovesItsSubRowBelowIt() {
        val f = open()
        val before = f.titles
        f.tap(S.title_config_enable_auto_input)
        assertTrue(cfg().isAutoInputEnabled)
        assertTrue(events.of<AutoInputChangedEvent>().single().enabled)
        // The setup row is inserted directly below the toggle and is removed again when the toggle
        // is turned off.
        assertEquals(S.title_config_setup_auto_input, f.titles[f.adapter.data.indexOf(f.row(S.title_config_enable_auto_input)) + 1])
        f.tap(S.title_config_setup_auto_input); type("ls")
        assertEquals("ls", cfg().autoInputString)
        f.tap(S.title_config_enable_auto_input)
        assertEquals(before, f.titles)
    }

    @Test
    fun backKeepsSnapshotOrRestartsOnConsoleStyle() {
        BerrisPreference(app).setPremiumVIP(true)
        open().activity.onBackPressed()
        // Backing out without changes leaves the restored-theme snapshot empty.
        assertEquals(0, cfg().restoredTheme.length())
        var f = open()
        f.tap(S.title_config_plugins_enabled)
        f.activity.onBackPressed()
        assertFalse(cfg().showPlugins())
        // After a change, the snapshot keeps the previous value (true), while the new value is
        // stored and no restart is posted.
        assertTrue(cfg().restoredTheme.getBoolean("showPlugins"))
        assertTrue(events.of<RestartEvent>().isEmpty())

        f = open()
        f.tap(S.title_config_plugins_enabled)
        f.tap(S.title_config_console_style); chooseImage(3)
        f.activity.onBackPressed()
        assertEquals(3, cfg().consoleStyle)
        // A console-style change makes back post exactly one RestartEvent and finish the screen,
        // and the snapshot still holds the old value.
        assertEquals(1, events.of<RestartEvent>().size)
        assertTrue(cfg().restoredTheme.getBoolean("showPlugins"))
        assertTrue(f.activity.isFinishing)
    }

    @Test
    fun whitelistStoresInstalledPackagesJoined() {
        // Installs two fake packages so the whitelist dialog lists them.
        for (p in listOf("com.whatsapp", "com.example.chat")) shadowOf(app.packageManager).installPackage(
                PackageInfo().apply { packageName = p; applicationInfo = ApplicationInfo().apply { packageName = p } })
        open().tap(S.title_config_notification_whitelist)
        val d = dialog()
        d.rv(I.recyclerView).tap(0)
        assertEquals("com.whatsapp", cfg().notificationWhiteList)
        d.click(I.btn_add); type("com.example.chat")
        d.click(I.btn_add); type("not.installed")
        // A package that is not installed is not added; entries are joined with ";".
        assertEquals("com.whatsapp;com.example.chat", cfg().notificationWhiteList)
        d.rv(I.recyclerView).tap(0)
        // Tapping the first row again removes that package from the list.
        assertEquals("com.example.chat", cfg().notificationWhiteList)
        assertTrue(events.of<NotificationWhitelistChangeEvent>().isEmpty())
        d.dismiss(); idle()
        // The change event is posted only once the dialog is dismissed, not on each edit.
        assertEquals(1, events.of<NotificationWhitelistChangeEvent>().size)
    }

    @Test
    fun startupItemsStorePluginIdsInPickOrder() {
        cfg().startUpItems = "3"
        open().tap(S.title_config_startup_items)
        val rv = dialog().rv(I.recyclerView)
        rv.tap(0)
        // Taps append in pick order: starting from "3", position 0 adds id 1 to give "3;1", and
        // tapping position 2 then removes 3, leaving "1".
        assertEquals("3;1", cfg().startUpItems)
        rv.tap(2)
        assertEquals("1", cfg().startUpItems)
    }
}

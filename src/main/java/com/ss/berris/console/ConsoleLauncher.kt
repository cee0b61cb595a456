/*
 * Builds the console screen in code during onCreate and fills it with applySettings. reset
 * repaints it from the theme defaults and the default wallpaper without storing anything. The text
 * area is two buffers, lines for the history and input for the prompt, and render joins them on
 * every change. Keys, instant runs and the contact toggles all end in execute, which appends to
 * lines. Settings changes arrive either as EventBus messages or as calls through the implemented
 * interfaces, and both use the same setters. The notice line shows one notification at a time and
 * remembers which package it came from.
 */
package com.ss.berris.console

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.chad.library.adapter.base.util.DisplayUtil
import com.ss.aris.SingleTheme
import com.ss.arison.RestartInitTextEvent
import com.ss.arison.configs.ConsoleStyleChangeEvent
import com.ss.arison.configs.ConsoleWidgetIdChangedEvent
import com.ss.arison.configs.TerminalFontChangeEvent
import com.ss.arison.plugins.PluginChangedEvent
import com.ss.arison.plugins.PluginFactory
import com.ss.arison.plugins.PluginSettings
import com.ss.arison.result.horizontal.ResultStyleChangeEvent
import com.ss.arison.widgets.ConsoleWidgetFactory
import com.ss.aris.open.console.functionality.ITextureAris
import com.ss.aris.open.console.functionality.ITextureAris.ColorType
import com.ss.berries.R
import com.ss.berris.BaseBerrisLauncher
import com.ss.berris.ConfigUtils
import com.ss.berris.IContact
import com.ss.berris.IKeyboard
import com.ss.berris.IKeyboardV24
import com.ss.berris.IKeyboardV26
import com.ss.berris.ISystemWallpaper
import com.ss.berris.ITextureSize
import com.ss.berris.IWallpaper
import com.ss.berris.LongClickable
import com.ss.berris.impl.BerrisPreference
import com.ss.common.WrapImageLoader
import indi.shinado.piping.bridge.IConfigBridge
import indi.shinado.piping.bridge.IInstantRun
import indi.shinado.piping.bridge.INotification
import indi.shinado.piping.bridge.IPushNotification
import indi.shinado.piping.bridge.IScriptExecutor
import indi.shinado.piping.config.InternalConfigs
import indi.shinado.piping.feed.NotificationEvent
import indi.shinado.piping.feed.NotificationLifecycleEvent
import indi.shinado.piping.pipes.impl.action.text.InstantRunFactory
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * The console shown in Home: a wallpaper, a title bar, the console text, a notification line, the
 * instant runs and a small keyboard, drawn in the stored settings (the theme's defaults otherwise).
 * Typed keys go to the prompt line; enter moves the line into the console text.
 */
class ConsoleLauncher : BaseBerrisLauncher(), ITextureAris, ITextureSize, IKeyboard, IKeyboardV24, IKeyboardV26,
        IWallpaper, ISystemWallpaper, LongClickable, IScriptExecutor, IContact, INotification, IInstantRun,
        IPushNotification {

    override lateinit var wallpaperView: ImageView
    override lateinit var wallpaperPreviewView: View
    override var loadingWallpaperView: View? = null
    override var longClickableView: View? = null
    /**
     * The prefix plus a resource id, which showWallpaper strips and then loads as a resource.
     */
    override val defaultWallpaper = "drawable://${android.R.color.black}"

    private lateinit var configs: InternalConfigs
    /**
     * Theme defaults from ConfigUtils; value() reads them by EXTRA_ key and gets 0 for a missing
     * key.
     */
    private lateinit var defaults: Bundle
    private lateinit var bar: TextView
    private lateinit var console: TextView
    private lateinit var notice: TextView
    private lateinit var instantRow: LinearLayout
    private lateinit var keyboard: LinearLayout
    private lateinit var symbols: View
    private lateinit var content: LinearLayout
    lateinit var widgetView: ImageView
    /**
     * Indexed by slot - 1; each view's tag holds the plugin id it currently shows.
     */
    val pluginViews = ArrayList<ImageView>()
    /**
     * Every key of every row, so typeface, colours and backgrounds reach all keys at once.
     */
    private val keys = ArrayList<TextView>()
    /**
     * History shown above the prompt; input is the prompt text being typed.
     */
    private val lines = StringBuilder()
    private val input = StringBuilder()
    /**
     * Kept so that instant-run views created later by updateInstantRuns get the current colour.
     */
    private var pipeColor = Color.WHITE
    /**
     * Read by keyBackground, together with keyStyle, whenever key backgrounds are rebuilt.
     */
    private var buttonColor = Color.WHITE
    private var keyStyle = 0
    /**
     * Any value above 0 makes keys give haptic feedback.
     */
    private var vibrate = 0
    /**
     * Package of the notification on screen; set to null whenever a pushed notification is shown.
     */
    private var noticePkg: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set first, because applySettings below reads both.
        configs = InternalConfigs(that)
        defaults = ConfigUtils().getBundle(that, this, that.packageName)

        wallpaperView = ImageView(that).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        wallpaperPreviewView = View(that)
        // Starts hidden; it is added last to root, so it draws above everything.
        val loading = ProgressBar(that).apply { visibility = View.GONE }
        loadingWallpaperView = loading
        bar = TextView(that).apply {
            text = that.getString(R.string.app_name)
            setPadding(dp(8), dp(4), dp(8), dp(4))
        }
        console = TextView(that).apply { setPadding(dp(8), dp(8), dp(8), dp(8)) }
        notice = TextView(that).apply {
            visibility = View.GONE
            setPadding(dp(8), dp(4), dp(8), dp(4))
        }
        instantRow = LinearLayout(that)
        // Kept apart so that displaySymbols can hide just the number row.
        symbols = row("1 2 3 4 5 6 7 8 9 0")
        keyboard = LinearLayout(that).apply {
            orientation = LinearLayout.VERTICAL
            // Zero height with weight 1 shares the keyboard height equally: 160dp gives each of
            // the three rows about 53dp.
            for (r in listOf(symbols, row("q w e r t y u i o p"), row("a s d f g h j k l $ENTER"))) {
                addView(r, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
            }
        }
        widgetView = ImageView(that)
        val pluginRow = LinearLayout(that)
        // Slots 1 and 2 land at pluginViews[0] and [1]; each click passes its own slot.
        for (slot in 1..2) pluginViews.add(ImageView(that).apply {
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            setOnClickListener { pickPlugin(slot) }
            pluginRow.addView(this, LinearLayout.LayoutParams(0, dp(48), 1f))
        })
        content = LinearLayout(that).apply {
            orientation = LinearLayout.VERTICAL
            addView(bar)
            addView(widgetView, LinearLayout.LayoutParams(MATCH_PARENT, dp(64)))
            addView(console, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
            addView(notice)
            addView(instantRow)
            addView(pluginRow)
            addView(keyboard, LinearLayout.LayoutParams(MATCH_PARENT, dp(KEYBOARD_HEIGHT)))
        }
        // Children stack in the order they are added: wallpaper, preview, content, then the
        // spinner.
        val root = FrameLayout(that)
        root.addView(wallpaperView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        root.addView(wallpaperPreviewView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        root.addView(content, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        root.addView(loading, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))
        that.setContentView(root)
        longClickableView = console

        applySettings(true)
        showWallpaper(BerrisPreference(that).getWallpaper(that.packageName) ?: defaultWallpaper)
        updateInstantRuns()
        // Registered last, so no event reaches a view that is not built yet.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() = EventBus.getDefault().unregister(this)

    /**
     * Only reads defaults and leaves stored settings and PluginSettings as they are, so the next
     * onCreate shows the stored ones again.
     */
    override fun reset() {
        applySettings(false)
        showWallpaper(defaultWallpaper)
    }

    /** The stored settings, or the defaults when stored is false. */
    private fun applySettings(stored: Boolean) {
        // One bundle key per colour type, made by appending the type to EXTRA_TEXT_COLOR.
        for (type in ColorType.values()) {
            setTextColor(type, value(stored, ConfigUtils.EXTRA_TEXT_COLOR + type) { configs.getTextColor(type, it) })
        }
        setTextSize(value(stored, ConfigUtils.EXTRA_TEXT_SIZE) { configs.getTextSize(it) })
        val font = SingleTheme().typeface
        applyTypeface(if (stored) configs.getTerminalTypeface(font) else font)
        applyKeyboard(stored, value(stored, ConfigUtils.EXTRA_KEYBOARD_METHOD) { configs.getInputMethod(it) })
        // Without stored values these fall back to 0, and both plugin slots to -1.
        setConsoleStyle(if (stored) configs.getConsoleStyle() else 0)
        setResultStyle(if (stored) configs.getResultView() else 0)
        showWidget(if (stored) configs.getConsoleWidgetId() else 0)
        for (slot in 1..2) showPlugin(slot, if (stored) PluginSettings(that).getPluginId(slot) else -1)
        // The history is replaced by the init text and the half-typed prompt is dropped; render
        // runs once for all of it.
        lines.setLength(0)
        lines.append(if (stored) configs.getInitText() else SingleTheme().initText)
        input.setLength(0)
        render()
    }

    /**
     * The bundle default is always read and handed to read as the fallback; read is skipped when
     * stored is false. With a default of 14 and a stored 18 the result is 18, and after reset it
     * is 14.
     */
    private fun value(stored: Boolean, key: String, read: (Int) -> Int) = defaults.getInt(key).let { if (stored) read(it) else it }

    /** The keyboard part of the settings, shown for method 0 and hidden for the system's keyboard. */
    private fun applyKeyboard(stored: Boolean, method: Int) {
        setKeyboardTextColor(value(stored, ConfigUtils.EXTRA_KEYBOARD_TEXT_COLOR) { configs.getKeyboardTextColor(it) })
        setKeyboardBackground(value(stored, ConfigUtils.EXTRA_KEYBOARD_BACKGROUND) { configs.getKeyboardBackground(it) })
        // Assigned without redrawing, because setKeyboardStyle next rebuilds every key background
        // with it; swapping the two lines would draw the old button colour.
        buttonColor = value(stored, ConfigUtils.EXTRA_KEYBOARD_BUTTON_COLOR) { configs.getKeyboardButtonColor(it) }
        setKeyboardStyle(value(stored, ConfigUtils.EXTRA_KEYBOARD_STYLE) { configs.getKeyboardStyle(it) })
        // Method 0 shows the built-in keyboard; any other value hides it.
        keyboard.visibility = if (method == 0) View.VISIBLE else View.GONE
        setKeyboardHeight(if (stored) configs.getKeyboardLayout() else 0)
        // On reset the symbols row shows, sound is off and vibration is 0.
        displaySymbols(!stored || configs.displaySymbols())
        setKeyboardSoundEffectEnabled(stored && configs.isKeyboardSoundEffectEnabled())
        setKeyboardVibrate(if (stored) configs.getKeyboardVibration() else 0)
    }

    @Subscribe
    fun onConsoleStyle(e: ConsoleStyleChangeEvent) = setConsoleStyle(e.style)

    @Subscribe
    fun onResultStyle(e: ResultStyleChangeEvent) = setResultStyle(e.style)

    @Subscribe
    fun onFont(e: TerminalFontChangeEvent) = applyTypeface(e.font)

    @Subscribe
    fun onWidget(e: ConsoleWidgetIdChangedEvent) = showWidget(e.id)

    @Subscribe
    fun onPlugin(e: PluginChangedEvent) = showPlugin(e.slot, e.id)

    @Subscribe
    fun onInitText(e: RestartInitTextEvent) {
        // Replaces the history but keeps what is being typed.
        lines.setLength(0)
        lines.append(e.text)
        render()
    }

    /** Styles: 0 classic, 1 terminal, 2 none (no title bar), 3 window, 4 and 5 frames. */
    private fun setConsoleStyle(style: Int) {
        bar.visibility = if (style == 2) View.GONE else View.VISIBLE
        // Styles 3, 4 and 5 get a grey border 1, 2 and 3 dp wide; lower styles get none.
        content.background = if (style < 3) null else GradientDrawable().apply { setStroke(dp(style - 2), Color.GRAY) }
    }

    /** Styles 1 and 3 list the results down, 2 and 3 centre them. */
    private fun setResultStyle(style: Int) {
        instantRow.orientation = if (style % 2 == 1) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        // Style 0 leaves the row horizontal and start-aligned.
        instantRow.gravity = if (style >= 2) Gravity.CENTER_HORIZONTAL else Gravity.START
    }

    private fun showWidget(id: Int) {
        // An id that no widget has hides the view and keeps its old image.
        val widget = ConsoleWidgetFactory.getAll().firstOrNull { it.id == id }
        widget?.let { widgetView.setImageResource(it.drawable) }
        widgetView.visibility = if (widget == null) View.GONE else View.VISIBLE
    }

    private fun showPlugin(slot: Int, id: Int) {
        // Slots other than 1 and 2 are ignored.
        val view = pluginViews.getOrNull(slot - 1) ?: return
        // Set even when no plugin matches, since pickPlugin reads it back as the current id.
        view.tag = id
        val plugin = PluginFactory.getAll().firstOrNull { it.id == id }
        // Unknown ids show the system add icon instead of a preview.
        view.setImageResource(plugin?.preview ?: android.R.drawable.ic_input_add)
    }

    /** A tap on a slot lets Home pick its plugin; the pick is previewed here and kept once applied. */
    private fun pickPlugin(slot: Int) {
        (that as? IConfigBridge)?.selectPlugins(slot, pluginViews[slot - 1].tag as Int) { id, applied ->
            showPlugin(slot, id)
            if (applied) PluginSettings(that).setPluginId(slot, id)
        }
    }

    private fun row(labels: String) = LinearLayout(that).apply {
        // Labels are split on single spaces, one key each, with the enter label ending the third
        // row.
        for (label in labels.split(" ")) {
            val key = TextView(that).apply {
                text = label
                gravity = Gravity.CENTER
                setOnClickListener { type(it, label) }
            }
            keys.add(key)
            // Zero width with weight 1 gives the keys of a row equal width, 2dp apart on every
            // side.
            addView(key, LinearLayout.LayoutParams(0, MATCH_PARENT, 1f).apply { setMargins(dp(2), dp(2), dp(2), dp(2)) })
        }
    }

    private fun type(key: View, label: String) {
        if (vibrate > 0) key.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        // Typing "ls" then enter calls execute("ls"); enter on an empty prompt does nothing.
        if (label != ENTER) {
            input.append(label)
            render()
        } else if (input.isNotEmpty()) {
            val line = input.toString()
            // Cleared before execute, whose render must show an empty prompt.
            input.setLength(0)
            execute(line)
        }
    }

    private fun render() {
        // With history "hello" and input "ab", the console reads hello, a new line, then "> ab".
        console.text = "$lines\n> $input"
    }

    override fun execute(script: String) {
        // Adds the script as a new history line and redraws; nothing else is done with it here.
        lines.append('\n').append(script)
        render()
    }

    private fun showWallpaper(value: String) {
        val color = value.toIntOrNull()
        val res = value.removePrefix("drawable://").toIntOrNull()
        when {
            color != null -> wallpaperView.setImageDrawable(ColorDrawable(color))
            res != null -> wallpaperView.setImageResource(res)
            else -> WrapImageLoader.getInstance().displayImage(value, wallpaperView)
        }
    }

    private fun applyTypeface(name: String) {
        val typeface = try {
            // The name is a file under assets/fonts; a missing or unreadable file throws, and the
            // monospace face is used instead.
            Typeface.createFromAsset(that.assets, "fonts/$name")
        } catch (e: Exception) {
            Typeface.MONOSPACE
        }
        (listOf(bar, console, notice) + keys).forEach { it.typeface = typeface }
    }

    override fun setTextColor(color: Int) = setTextColor(ColorType.BASE, color)

    override fun setTextColor(type: ColorType, color: Int) {
        when (type) {
            // BASE colours the console text, THEME the title text and PIPE the notice and instant
            // runs, while the two TERMINAL types colour backgrounds; other types change nothing.
            ColorType.BASE -> console.setTextColor(color)
            ColorType.THEME -> bar.setTextColor(color)
            ColorType.PIPE -> {
                pipeColor = color
                notice.setTextColor(color)
                // Each child is a TextView, as updateInstantRuns adds only those.
                for (i in 0 until instantRow.childCount) (instantRow.getChildAt(i) as TextView).setTextColor(color)
            }
            ColorType.TERMINAL_BAR -> bar.setBackgroundColor(color)
            ColorType.TERMINAL_BACKGROUND -> console.setBackgroundColor(color)
            else -> {}
        }
    }

    override fun setTextSize(size: Int) {
        // TextView takes this size in sp.
        console.textSize = size.toFloat()
    }

    override fun setKeyboardBackground(color: Int) = keyboard.setBackgroundColor(color)

    override fun setKeyboardTextColor(color: Int) = keys.forEach { it.setTextColor(color) }

    override fun setKeyboardButtonColor(color: Int) {
        buttonColor = color
        keys.forEach { it.background = keyBackground() }
    }

    override fun setKeyboardStyle(style: Int) {
        keyStyle = style
        keys.forEach { it.background = keyBackground() }
    }

    /**
     * Style 2 gives no background, 3 a filled shape and the rest an outline. Style 1 draws a
     * one-pixel line and the others 1dp; 4 rounds the corners by 6dp and 5 is an oval. Style 0
     * thus draws a rectangular 1dp outline. Each call builds a new drawable, one per key.
     */
    private fun keyBackground(): Drawable? = if (keyStyle == 2) null else GradientDrawable().apply {
        if (keyStyle == 5) shape = GradientDrawable.OVAL
        if (keyStyle == 4) cornerRadius = dp(6).toFloat()
        if (keyStyle == 3) setColor(buttonColor) else setStroke(if (keyStyle == 1) 1 else dp(1), buttonColor)
    }

    override fun setKeyboardSoundEffectEnabled(enabled: Boolean) = keys.forEach { it.isSoundEffectsEnabled = enabled }

    override fun setKeyboardHeight(height: Int) {
        // Each level adds 40dp to the base: 0 gives 160dp and 2 gives 240dp, and negative levels
        // count as 0.
        keyboard.layoutParams = keyboard.layoutParams.apply { this.height = dp(KEYBOARD_HEIGHT + 40 * height.coerceAtLeast(0)) }
    }

    override fun setKeyboardVibrate(vibrate: Int) {
        this.vibrate = vibrate
    }

    override fun displaySymbols(display: Boolean) {
        symbols.visibility = if (display) View.VISIBLE else View.GONE
    }

    /** Posted once the keyboard settings are stored, so they are read again here. */
    override fun setInputMethod(method: Int) = applyKeyboard(true, method)

    /**
     * Both contact toggles only print a line into the console.
     */
    override fun loadContactPipe() = execute("contacts: on")

    override fun disableContactPipe() = execute("contacts: off")

    override fun updateInstantRuns() {
        // Rebuilt from scratch on each call. A run without a name shows its executable, and a tap
        // passes that executable to execute.
        instantRow.removeAllViews()
        for (run in InstantRunFactory.getInstantRun()) {
            instantRow.addView(TextView(that).apply {
                text = run.name ?: run.executable
                setTextColor(pipeColor)
                setPadding(dp(8), dp(4), dp(8), dp(4))
                setOnClickListener { execute(run.executable) }
            })
        }
    }

    override fun onNotificationStyleChanged(style: Int) {
        // Style 0 aligns to the start; every other style centres.
        notice.gravity = if (style == 0) Gravity.START else Gravity.CENTER_HORIZONTAL
    }

    override fun onNotificationEvent(event: NotificationEvent) {
        noticePkg = event.packageName
        // Null parts are dropped before joining: title "A" and text "B" give "A: B", and a title
        // alone gives just "A".
        showNotice(listOfNotNull(event.title, event.text).joinToString(": "), null) { notice.visibility = View.GONE }
    }

    override fun onNotificationLifecycleEvent(event: NotificationLifecycleEvent) {
        // Only a removal from the package currently shown hides the line.
        if (event.removed && event.packageName == noticePkg) notice.visibility = View.GONE
    }

    override fun displayNotification(title: String?, body: String?, link: String?, action: Int, image: Bitmap?, onClick: () -> Unit) {
        noticePkg = null
        showNotice(listOfNotNull(title, body).joinToString(": "), image) {
            notice.visibility = View.GONE
            onClick()
        }
    }

    private fun showNotice(text: String, image: Bitmap?, onClick: () -> Unit) {
        // setCompoundDrawables uses the drawable's own bounds, hence the 24dp set here; a null
        // image clears an earlier icon.
        val icon = image?.let { BitmapDrawable(that.resources, it).apply { setBounds(0, 0, dp(24), dp(24)) } }
        notice.setCompoundDrawables(icon, null, null, null)
        notice.text = text
        notice.visibility = View.VISIBLE
        // Each call replaces the previous tap action.
        notice.setOnClickListener { onClick() }
    }

    private fun dp(value: Int) = DisplayUtil.dip2px(that, value.toFloat())

    companion object {
        // Label of the enter key; type compares against it to tell enter from typing.
        private const val ENTER = "⏎"
        // Base keyboard height in dp, before the levels added by setKeyboardHeight.
        private const val KEYBOARD_HEIGHT = 160
    }
}

/*
 * Builds a settings screen as one list of ConfigItem rows, plus a horizontal strip that shows
 * locally stored themes or, when there are none, colour templates. onViewCreated reads the
 * preferences, premium state and unlocked-items string, and initData then assembles the rows
 * through the add* builders. Most row callbacks store the new value in InternalConfigs and post an
 * EventBus event so live components can react, while addAfter and removeAfter splice dependent
 * rows in and out of the adapter. A JSON snapshot from extractTheme() is taken right after the
 * rows are built. On back or template apply it is compared with a fresh snapshot, and the original
 * is handed to restoreTheme when they differ, unless the console style changed, in which case
 * RestartEvent is posted. Sync and import move a per-package JSON through the logged-in user's
 * configs, deferring through login when nobody is signed in.
 */
package com.ss.berris.configs

import android.Manifest
import android.app.Dialog
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import billing.BillManagerWrap
import billing.BillingManager
import billing.PremiumDialog
import billing.UnlockWidget4FreeDialog

import cn.leancloud.AVException
import cn.leancloud.AVObject

import com.activeandroid.query.Delete
import com.activeandroid.query.Select
import com.aigestudio.wheelpicker.WheelPicker
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.chad.library.adapter.base.util.DisplayUtil
import com.flask.colorpicker.builder.ColorPickerDialogBuilder
import com.kbeanie.multipicker.api.ImagePicker
import com.kbeanie.multipicker.api.Picker
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback
import com.kbeanie.multipicker.api.entity.ChosenImage
import com.kbeanie.multipicker.core.ImagePickerImpl
import com.sofaking.iconpack.IconPack
import com.sofaking.iconpack.IconPackManager
import com.ss.aris.SingleTheme
import com.ss.aris.open.console.functionality.ITextureAris
import com.ss.arison.configs.AutoInputChangedEvent
import com.ss.arison.configs.ExecuteWindowEnableChangeEvent
import com.ss.arison.configs.InputWindowEnableChangeEvent
import com.ss.arison.configs.InputWindowFrequencyChangeEvent
import com.ss.arison.configs.InputmethodChangeEvent
import com.ss.arison.configs.NotificationWhitelistChangeEvent
import com.ss.arison.configs.TextColorSetEvent
import com.ss.arison.configs.TextSizeChangeEvent
import com.ss.arison.configs.WidgetIdChangedEvent
import com.ss.arison.configs.WidgetsEnableChangeEvent
import com.ss.arison.plugins.PluginFactory
import com.ss.arison.plugins.PluginObj
import com.ss.arison.plugins.PluginSettings
import com.ss.arison.result.horizontal.ResultStyleChangeEvent
import com.ss.berries.R
import com.ss.berris.ConfigUtils
import com.ss.berris.IPremium
import com.ss.berris.accounts.LoginActivity
import com.ss.berris.accounts.RedeemPremiumHelper
import com.ss.berris.analystics.Analystics
import com.ss.berris.billings.PremiumChangeEvent
import com.ss.berris.configs.contacts.DisableContactEvent
import com.ss.berris.configs.contacts.EnableContactEvent
import com.ss.berris.configs.instant.InstantRunConfigFragment
import com.ss.berris.configs.keyboard.DisplaySymbolChangeEvent
import com.ss.berris.configs.keyboard.KeyboardButtonColorSetEvent
import com.ss.berris.configs.keyboard.KeyboardHeightSetEvent
import com.ss.berris.configs.keyboard.KeyboardSoundEffectEnableEvent
import com.ss.berris.configs.keyboard.KeyboardStyleSetEvent
import com.ss.berris.configs.keyboard.KeyboardTextColorSetEvent
import com.ss.berris.configs.keyboard.KeyboardVibrationSetEvent
import com.ss.berris.helper.WebsiteUtil
import com.ss.berris.impl.BerrisPreference
import com.ss.berris.impl.Methods
import com.ss.berris.impl.WrapContentLinearLayoutManager
import com.ss.berris.saas.LeanCloudObject
import com.ss.berris.store.GoPremiumFreeActivity
import com.ss.berris.store.StoreReports
import com.ss.berris.terminal.TerminalActivity
import com.ss.berris.themes.ConsumeThemeHelper
import com.ss.berris.themes.Theme2
import com.ss.berris.themes.ThemeStore2Fragment
import com.ss.berris.themes.UploadThemeActivity
import com.ss.berris.widget.ProgressDialog
import com.ss.common.WrapImageLoader
import com.ss.common.base.BaseFragment
import com.ss.common.util.share.ShareMenu

import configs.RemoteConfig

import dimension.FlavorHelper

import indi.shinado.piping.account.UserInfo
import indi.shinado.piping.account.UserLoginEvent
import indi.shinado.piping.account.UserManager
import indi.shinado.piping.addons.icons.ArisIconPack
import indi.shinado.piping.addons.icons.IIconPack
import indi.shinado.piping.bill.IBillManager
import indi.shinado.piping.config.InternalConfigs
import indi.shinado.piping.config.RestartEvent
import indi.shinado.piping.pipes.system.AppManager
import indi.shinado.piping.saas.IFoundCallback
import indi.shinado.piping.saas.ISucceedCallback
import indi.shinado.piping.saas.SaasFactory

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

import kotlinx.android.synthetic.main.fragment_configurations.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject

/**
 * Implements ConfigAdapter.IGoPremium so the adapter can open the premium flow through goPremium
 * without holding a reference to the billing manager itself.
 */
class ConfigurationFragment : BaseFragment(), ConfigAdapter.IGoPremium {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated without attaching; the synthetic ids used below (recyclerView, themesRv,
        // config_themes_group) come from this layout, so they are usable only from onViewCreated
        // onward.
        return inflater.inflate(R.layout.fragment_configurations, container, false)
    }

    override fun onDestroyView() {
        // Pairs with the register call in onViewCreated; without the unregister the bus would keep
        // delivering UserLoginEvent and PremiumChangeEvent to a fragment whose views are already
        // gone.
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Action waiting for a login. login sets it, and onUserLogin runs it once and clears it, but
     * only when the event carries a user. A second login request made before the first completes
     * replaces the earlier action.
     */
    private var loginRunnable: (() -> Unit)? = null
    /**
     * Created anew each time the redeem row is tapped and kept in this field while its flow runs.
     */
    var redeemPremiumHelper: RedeemPremiumHelper? = null
    lateinit var adapter: ConfigAdapter
    lateinit var bPref: BerrisPreference
    /**
     * Backing store for nearly every row value and for both theme snapshots, opened for this app's
     * own package name.
     */
    lateinit var configurations: InternalConfigs
    /**
     * Read from BerrisPreference at start and replaced in onPremiumChanged. Lock flags are
     * computed from it when a row is built, so rows built earlier keep their flag until
     * notifyUnlocked clears it.
     */
    var isVIP: Boolean = false
    /**
     * Snapshot from extractTheme() taken after initData, so it reflects the stored settings before
     * the user edits anything; onBackPressed and the template apply button compare against it.
     */
    private lateinit var originalConfig: String
    /**
     * Default theme supplying the fallback wallpaper for sync and upload and the default typeface
     * for the font row.
     */
    private val theme = SingleTheme()
    lateinit var userManager: UserManager
    /**
     * Checked with contains for the keys console, result, color, keyboard, textSize and typeface.
     * This is a substring test, so any stored text containing a key unlocks the rows guarded by
     * that key.
     */
    var unlockedItems: String = ""

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Order matters here. The bus is registered before anything can post to it, bPref and
        // configurations must exist before initData builds rows that read them, and originalConfig
        // is taken last.
        super.onViewCreated(view, savedInstanceState)
        NewAdReporter.report(context, "config_show")
        userManager = UserManager(context!!)
        // Null when nobody is logged in; sync, import and the invitation row check it at tap time,
        // not only now.
        user = userManager.user
        EventBus.getDefault().register(this)
        bPref = BerrisPreference(context!!)
        // Read before the rows are built, as each row's lock depends on it.
        unlockedItems = bPref.getUnlockedItems()
        configurations = InternalConfigs(context!!, context!!.packageName)
        adapter = ConfigAdapter(context!!, this)
        isVIP = bPref.isPremiumVIP()
        // Baseline for onBackPressed: if the stored console style differs from this on back, a
        // RestartEvent is posted instead of comparing snapshots.
        consoleStyle = configurations.getConsoleStyle()

        // Selects which rows initData builds: 0, or no arguments at all, gives the full list, and
        // CONFIG_KEYBOARD gives only the keyboard block.
        val config = arguments?.getInt("config", 0) ?: 0

        if(config == 0){
            // The theme strip appears only for the full list, and only while the remote flag
            // show_themes_in_config is on; it defaults to true when no remote value exists.
            if(RemoteConfig().getBoolean(context!!, "show_themes_in_config", true)){
                loadThemes()
            }else{
                config_themes_group.visibility = View.GONE
            }
        }else{
            config_themes_group.visibility = View.GONE
        }

        // initData also creates billingManager, which the theme strip's click handler casts and
        // uses, so both must have run before the user can tap anything.
        initData(config)
        originalConfig = extractTheme()
    }

    /**
     * Fills themesRv with ColorTemplateFactory templates. Type 0 entries show four colour swatches
     * and open an apply dialog; any other type opens the theme store.
     */
    private fun loadTemplates() {
        val data = ColorTemplateFactory.getTemplates()

        themesRv.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)

        themesRv.addItemDecoration(object: RecyclerView.ItemDecoration(){

            // Half of this pixel spacing goes to each side, so two neighbours end up one full
            // spacing apart. For example, 9 px gives 4 px left and 4 px right, because the halves
            // are truncated by toInt.
            val spacing = DisplayUtil.dip2px(context, 4f).toFloat()

            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                outRect.top = spacing.toInt()

                outRect.left = (spacing / 2).toInt()
                outRect.right = (spacing / 2).toInt()
            }
        })

        themesRv.adapter = object : BaseMultiItemQuickAdapter<ConfigTemplate, BaseViewHolder>(data) {
            init {
                // These type values must match ConfigTemplate.itemType: 0 binds the swatch layout
                // and 1 binds the more layout, which needs no data.
                addItemType(0, R.layout.item_config_template)
                addItemType(1, R.layout.item_config_template_more)
            }

            override fun convert(helper: BaseViewHolder, item: ConfigTemplate) {
                if (item.itemType == 0) {
                    helper.setBackgroundColor(R.id.text_color_value, item.text)
                    helper.setBackgroundColor(R.id.theme_color_value, item.theme)
                    helper.setBackgroundColor(R.id.result_color_value, item.result)
                    helper.setBackgroundColor(R.id.keyboard_color_value, item.keyboard)
                }
            }
        }

        themesRv.addOnItemTouchListener(object : OnItemClickListener(){
            override fun onSimpleItemClick(adapter: BaseQuickAdapter<*, *>, view: View?, position: Int) {
                // The click listener is added to the RecyclerView, so getItem receives the adapter
                // position and the cast holds because this adapter only contains ConfigTemplate
                // entries.
                val data = adapter.getItem(position) as ConfigTemplate

                if (data.itemType == 0) {
                    // template
                    showApplyTemplateDialog(data)

                }else{
                    ThemeStore2Fragment.start(context!!)
                }
            }
        })

    }

    /**
     * Previews a template by tinting each part image with MULTIPLY in that part's colour. On apply
     * it writes all four colours, posts the matching events and closes the hosting activity.
     */
    private fun showApplyTemplateDialog(template: ConfigTemplate){
        Analystics.report(context, "template", "click")

        val dlg = Dialog(context, R.style.MGDialog)
        dlg.setContentView(R.layout.dialog_confirm_template)
        dlg.show()

        dlg.findViewById<View>(R.id.text_color_value).setBackgroundColor(template.text)
        dlg.findViewById<ImageView>(R.id.part_text).setColorFilter(template.text, PorterDuff.Mode.MULTIPLY)

        dlg.findViewById<View>(R.id.theme_color_value).setBackgroundColor(template.theme)
        dlg.findViewById<ImageView>(R.id.part_theme).setColorFilter(template.theme, PorterDuff.Mode.MULTIPLY)

        dlg.findViewById<View>(R.id.result_color_value).setBackgroundColor(template.result)
        dlg.findViewById<ImageView>(R.id.part_result).setColorFilter(template.result, PorterDuff.Mode.MULTIPLY)

        dlg.findViewById<View>(R.id.keyboard_color_value).setBackgroundColor(template.keyboard)
        dlg.findViewById<ImageView>(R.id.part_keyboard).setColorFilter(template.keyboard, PorterDuff.Mode.MULTIPLY)

        dlg.findViewById<View>(R.id.btn_apply).setOnClickListener {
            Analystics.report(context, "template", "apply")

            // Keyboard style 2 receives the template's keyboard colour as its key text colour;
            // every other style receives it as the button colour, each with its own event.
            if(getKeyboardStyle() == 2){
                configurations.setKeyboardTextColor(template.keyboard)
                EventBus.getDefault().post(KeyboardTextColorSetEvent(template.keyboard))
            }else{
                configurations.setKeyboardButtonColor(template.keyboard)
                EventBus.getDefault().post(KeyboardButtonColorSetEvent(template.keyboard))
            }

            // Base, theme and pipe text colours are each stored and then announced, so listeners
            // read the new value when they receive the event.
            configurations.setTextColor(ITextureAris.ColorType.BASE, template.text)
            EventBus.getDefault().post(TextColorSetEvent(ITextureAris.ColorType.BASE, template.text))

            configurations.setTextColor(ITextureAris.ColorType.THEME, template.theme)
            EventBus.getDefault().post(TextColorSetEvent(ITextureAris.ColorType.THEME, template.theme))

            configurations.setTextColor(ITextureAris.ColorType.PIPE, template.result)
            EventBus.getDefault().post(TextColorSetEvent(ITextureAris.ColorType.PIPE, template.result))

            // Same comparison as onBackPressed. When the stored settings now differ from the
            // snapshot taken in onViewCreated, that original snapshot is handed to restoreTheme
            // before the activity closes.
            if(originalConfig != extractTheme()){
                configurations.restoreTheme(originalConfig)
            }

            activity?.finish()
        }

        dlg.findViewById<View>(R.id.btn_cancel).setOnClickListener {
            dlg.dismiss()
        }


    }

    /**
     * Shows themes stored in the local Theme2 table, newest lastUpdateTime first, and reports a
     * pro impression when Methods.isPro() is true.
     */
    private fun loadThemes() {

        if(Methods.isPro()){
            StoreReports.reportPro(context, "config", "show")
        }

        // ActiveAndroid select ordered by a raw SQL column expression; the size check below treats
        // a null result the same as an empty one.
        val result = Select().from(Theme2::class.java).orderBy("lastUpdateTime DESC").execute<Theme2>()

        // With no themes stored locally the strip shows the colour templates instead.
        if ((result?.size ?: 0) > 0) {
            RemoteConfig().getBoolean(RemoteConfig.HAS_PAID_THEMES)

            // Same horizontal layout and spacing decoration as loadTemplates, so both kinds of
            // strip look alike.
            themesRv.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)

            themesRv.addItemDecoration(object: RecyclerView.ItemDecoration(){

                val spacing = DisplayUtil.dip2px(context, 4f).toFloat()

                override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                    outRect.top = spacing.toInt()

                    outRect.left = (spacing / 2).toInt()
                    outRect.right = (spacing / 2).toInt()
                }
            })

            themesRv.adapter = object : BaseQuickAdapter<Theme2, BaseViewHolder>(R.layout.item_theme_fixed_height, result) {
                override fun convert(helper: BaseViewHolder, item: Theme2) {
                    helper.setText(R.id.title, item.name)
                }
            }

            themesRv.addOnItemTouchListener(object: OnItemClickListener(){
                override fun onSimpleItemClick(adapter: BaseQuickAdapter<*, *>, view: View?, position: Int) {
                    // The cast holds because this branch binds only Theme2 rows from the query
                    // above.
                    val data = adapter.getItem(position) as Theme2

                    // Applies through ConsumeThemeHelper with the current VIP flag and the billing
                    // manager cast to BillingManager; the activity finishes from the completion
                    // callback.
                    ConsumeThemeHelper(activity!!, isVIP).applyTheme(billingManager as BillingManager, data, "config", false, {
                        activity?.finish()
                    })

                }

            })
        } else {
            loadTemplates()
        }
    }

    /**
     * Set in onViewCreated and again in addConsoleStyle from the same stored value; onBackPressed
     * compares it with the store.
     */
    var consoleStyle: Int = 0
    /**
     * Created in initData. onPause, onResume, goPremium and theme application all rely on
     * onViewCreated having run first.
     */
    lateinit var billingManager: BillManagerWrap
    var user: UserInfo? = null


    private fun login(run: () -> Unit) {
        // The action is stored before LoginActivity starts, so a UserLoginEvent posted by the
        // login flow finds it waiting.
        loginRunnable = run
        LoginActivity.start(context)
    }

    @Subscribe
    fun onUserLogin(event: UserLoginEvent) {
        // user is assigned before the deferred action runs, so actions such as copying the
        // invitation code can dereference it with !!.
        user = event.user

        if (user != null) {
            loginRunnable?.invoke()
            loginRunnable = null
        }

    }

    override fun onPause() {
        super.onPause()
        // Forwards lifecycle to the billing wrapper, which BillManagerWrap needs while the
        // fragment is hidden.
        billingManager.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Forwarded before the unlocked-items check so billing is active again before rows are
        // rebound.
        billingManager.onResume()

        // Rebinds all rows when the stored unlocked-items string differs from the last one seen.
        if(unlockedItems != bPref.getUnlockedItems()){
            unlockedItems = bPref.getUnlockedItems()
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Creates billingManager before the rows, because premium dialogs and theme application need
     * it. It then appends row builders in display order and finally hands the whole list to the
     * adapter.
     */
    private fun initData(config: Int){
        recyclerView.layoutManager = WrapContentLinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        val data = ArrayList<ConfigItem>()

        billingManager = BillManagerWrap(context!!)
        billingManager.init(activity)

        if(isVIP){
            becamePremium()
        }

        // Keyboard mode builds only the input-method block; any other config value builds the full
        // list, which includes that same block in the middle.
        if(config == CONFIG_KEYBOARD){
            addInputMethod(data)
        }else{
            addTextureAris(data)
            addResult(data)
            addWidgets(data)
            addExecutable(data)
            addConsole(data)
            addGuestures(data)
            addStartUps(data)
            addInputMethod(data)
            addFeed(data)
            // The instant-run row opens InstantRunConfigFragment with the list passed in the
            // arguments under instantRuns, which is null when the caller supplied none.
            data.add(ConfigItem(R.string.title_config_is_run))
            data.add(ConfigItem(ConfigItem.TYPE_TEXT, R.string.title_config_config_is_run, R.string.desc_config_config_is_run, "", { position, value ->
                InstantRunConfigFragment.start(context, arguments?.getSerializable("instantRuns") as ArrayList<indi.shinado.piping.pipes.impl.action.text.InstantEntity>?)
            }))
            addSync(data)
            data.add(ConfigItem(R.string.account))
            // Shown only to non-VIP users while the remote flag allows premium requests. A tap
            // opens an email draft whose subject contains this package name.
            if(!isVIP && RemoteConfig().getBoolean(RemoteConfig.REQUEST_PREMIUM_ENABLED)){
                data.add(ConfigItem(ConfigItem.TYPE_TEXT, R.string.request_premium, R.string.request_premium_content, "", { _, value ->
                    WebsiteUtil.sendEmail(context, "feedback@mail.example", "Request premium(${context!!.packageName})", "")
                }))
            }
            // The code is captured when the row is built. It is empty when no user is logged in at
            // that moment; a tap then logs in and copies the code of the user who logged in.
            val code: String = if (user == null) "" else user!!.invitationCode
            data.add(ConfigItem(ConfigItem.TYPE_TEXT, R.string.invitation_code, R.string.empty_string, code, { _, value ->

                if(user == null){
                    // When the deferred action runs, user is non-null, because onUserLogin invokes
                    // it only after storing a non-null user.
                    login {
                        copyToClipboard(user!!.invitationCode)
                    }
                }else{
                    // Copies the code captured when the row was built, which matches the logged-in
                    // user at that time.
                    copyToClipboard(code)
                    Toast.makeText(context, R.string.copied, Toast.LENGTH_SHORT).show()
                }

            }))

            // The redeem row exists only when the user was not VIP as the list was built; becoming
            // VIP later does not remove it.
            if(!isVIP){
                data.add(ConfigItem(ConfigItem.TYPE_TEXT, R.string.redeem, R.string.premium_code, "", { _, value ->
                    redeemPremiumHelper = RedeemPremiumHelper(context!!)
                    redeemPremiumHelper!!.begin {}
                }))

            }
            data.add(ConfigItem(ConfigItem.TYPE_TEXT, R.string.uninstall, R.string.desc_config_config_uninstall, "", { _, value ->
                AppManager.uninstall(context, context!!.packageName + ",")
            }))

            // Flavour-specific rows are appended after the account group and before any
            // internal-build rows.
            data.addAll(FlavorHelper.getMoreConfigs(context!!))

            // Internal builds get upload rows. A Doger build can extract to the test or production
            // server and clear stored themes, while a test build adds store, premium and user
            // lookup shortcuts.
            if (Methods.isDogerVersion()) {
                data.add(ConfigItem(R.string.upload))
                data.add(ConfigItem(ConfigItem.TYPE_TEXT, R.string.title_config_extract_theme, R.string.doger_test, "",
                        { _, value ->
                            extractTheme(true)
                        }))
                data.add(ConfigItem(ConfigItem.TYPE_TEXT, R.string.title_config_extract_theme, R.string.doger_production, "",
                        { _, value ->
                            extractTheme(false)
                        }))
                // Deletes every stored Theme2 row; the strip above keeps showing them until the
                // screen is built again.
                data.add(ConfigItem(ConfigItem.TYPE_TEXT, R.string.remove, 0, "", { _, _ ->
                    Delete().from(Theme2::class.java).execute<Theme2>()
                }))
            } else if (Methods.isTestVersion()) {
                data.add(ConfigItem(R.string.upload))
                data.add(ConfigItem(ConfigItem.TYPE_TEXT, R.string.title_config_extract_theme, R.string.doger_test, "",
                        { _, value ->
                            extractTheme(true)
                        }))

                data.add(ConfigItem(ConfigItem.TYPE_TEXT, R.string.store_theme, R.string.doger_test, "",
                        { _, value ->
                            ThemeStore2Fragment.start(context, context!!.packageName, "", true)
                        }))

                data.add(ConfigItem(ConfigItem.TYPE_TEXT, R.string.go_premium, R.string.go_premium, "",
                        { _, value ->
                            GoPremiumFreeActivity.start(context!!, "config")
                        }))


                // Looks up the Users record whose email equals the typed text and copies the first
                // match's objectId; a null or empty result shows a not-found toast.
                data.add(ConfigItem(ConfigItem.TYPE_TEXT, R.string.x, R.string.x, "",
                        { _, value ->
                            val dlg = Dialog(context, R.style.MGDialog)

                            dlg.setContentView(R.layout.dialog_enter_emial)
                            dlg.show()

                            dlg.findViewById<View>(R.id.btn_go).setOnClickListener {


                                val email = dlg.findViewById<EditText>(R.id.email_input).text.toString()

                                dlg.dismiss()

                                // A progress dialog covers the network query and is dismissed in
                                // the callback whatever the outcome.
                                val pDialog = ProgressDialog.show(context, "", "")

                                SaasFactory.getQuery(context!!, "Users").equalTo("email", email).find(object : IFoundCallback{
                                    override fun done(list: MutableList<AVObject>?, e: AVException?) {
                                        pDialog.dismiss()

                                        if(list == null || list.isEmpty()){
                                            Toast.makeText(context, "Email not found.", Toast.LENGTH_SHORT).show()
                                        }else{
                                            copyToClipboard(list[0].objectId)
                                        }
                                    }

                                })
                            }
                        }))

            }

        }

        // The full list is set before the adapter is attached, so the first layout already
        // contains every row built above.
        adapter.setNewData(data)

        recyclerView.adapter = adapter
    }

    private fun share(text: String, bm: Bitmap? = null) {
        ShareMenu(context, text).setBitmap(bm).setListener(object : ShareMenu.ShareListener {
            override fun onShared(type: String) {
            }
        }).show()
    }

    /**
     * Image-choice row whose value is the chosen preview's index as text. For example, 3 selects
     * preview_console_window and stores 3 through setConsoleStyle. No event is posted, because
     * onBackPressed detects the change and posts RestartEvent.
     */
    private fun addConsoleStyle(data: ArrayList<ConfigItem>) {
        consoleStyle = configurations.getConsoleStyle()

        val styleImages = arrayOf("drawable://${R.drawable.preview_console_classic}",
            "drawable://${R.drawable.preview_console_terminal}",
            "drawable://${R.drawable.preview_console_none}",
            "drawable://${R.drawable.preview_console_window}",
            "drawable://${R.drawable.preview_console_frame1}",
            "drawable://${R.drawable.preview_console_frame2}")

        // Locked unless the user is VIP or unlockedItems contains console.
        val shouldLock = !isVIP && !unlockedItems.contains("console")

        data.add(ConfigItem(R.string.title_config_console_style, R.string.content_config_console_style, "$consoleStyle", styleImages, { position, value ->
            val intStyle = value.toInt()
            configurations.setConsoleStyle(intStyle)
        } , shouldLock))

        // Terminal bar and background colour rows always follow the console style row.
        data.addAll(getTerminalStyleConsoleConfigs())
    }

    private fun addWidgets(data: ArrayList<ConfigItem>) {
        data.add(ConfigItem(ConfigItem.TYPE_GROUP, R.string.title_config_console, 0, ""))
        addConsoleStyle(data)

        // Plugins toggle: the value arrives as true or false text, is stored, and
        // WidgetsEnableChangeEvent carries the parsed boolean.
        data.add(ConfigItem(ConfigItem.TYPE_BOOLEAN, R.string.title_config_plugins_enabled, R.string.dsec_config_plugins_enabled, configurations.showPlugins().toString(), { position, value ->
            val boolValue = value.toBoolean()
            configurations.setShowPlugins(boolValue)
            EventBus.getDefault().post(WidgetsEnableChangeEvent(boolValue))
        },false))

        val widgetId = configurations.getWidgetId()
        // The file-system toggle is derived from the widget id: -1 means off and any other id
        // means on. Turning it on always stores 0, so a stored 5 shows as on and becomes 0 after
        // toggling off and back on.
        data.add(ConfigItem(ConfigItem.TYPE_BOOLEAN, R.string.title_config_filesystem_enabled, R.string.dsec_config_filesystem_enabled, (widgetId != -1).toString(), { position, value ->
            val boolValue = value.toBoolean()
            val newId = if(boolValue) 0 else -1
            configurations.setWidgetId(newId)
            EventBus.getDefault().post(WidgetIdChangedEvent(newId))
        },false))
    }

    
    /**
     * Sync group: a row that uploads the current settings and a row that imports them; both go
     * through login first when nobody is signed in.
     */
    private fun addSync(data: ArrayList<ConfigItem>) {
        data.add(ConfigItem(ConfigItem.TYPE_GROUP, R.string.title_config_sync, 0, ""))
        val lastSync = configurations.getLastSyncTime()

        // lastSync is in epoch milliseconds, and 0 means the settings were never synced and shows
        // not_yet. Any other value is formatted in the device locale, for example 05-Mar-2021
        // 14:07.
        val time = if (lastSync == 0L) getString(R.string.not_yet) else SimpleDateFormat("dd-MMM-yyyy HH:mm", Locale.getDefault()).format(lastSync)

        data.add(ConfigItem(ConfigItem.TYPE_TEXT, R.string.title_config_sync_configs, R.string.desc_config_sync_configs, time, { position, value ->
            if(user == null){
                login {
                    // position is this row's adapter index, and sync rebinds it after a successful
                    // save.
                    sync(position)
                }
            }else {
                sync(position)
            }
        }, false))

        data.add(ConfigItem(ConfigItem.TYPE_TEXT, R.string.title_config_import, R.string.desc_config_import_configs, "", { position, value ->
            if (user == null) {
                login {
                    import()
                }
            } else {
                import()
            }
        }, false))
    }

    /**
     * Reads this package's entry from the user's configs JSON, applies it through ApplyThemeHelper
     * and closes the activity. Configs are parsed once for the check and again to read the entry.
     */
    private fun import() {
        // Requires a logged-in user. Configs without an entry for this package count as none.
        if(user!!.configs?.isNotEmpty() == true && JSONObject(user!!.configs).has(context!!.packageName)){
            val themes= JSONObject(user!!.configs)
            val theme = themes.getJSONObject(context!!.packageName)

            ApplyThemeHelper.applyTheme(context!!, theme, "")

            Toast.makeText(context, R.string.config_applied, Toast.LENGTH_LONG).show()

            activity?.finish()
        }else{
            Toast.makeText(context, R.string.no_configs_available, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Uploads the current settings as a JSON stored under this package name inside the user's
     * configs field, then saves the Users object with the user's id. A non-cancelable progress
     * dialog stays until the save reports success or failure, and then receives the outcome.
     */
    private fun sync(
            position: Int,
            then: (isSucceed: Boolean) -> Unit = {}) {
        val dlg = ProgressDialog.show(context, getString(R.string.syncing), getString(R.string.loading_in_progress))
        dlg.setCancelable(false)

        val pkg = context!!.packageName
        // Wallpaper comes from the per-package preference and falls back to SingleTheme's default
        // when none is stored.
        val wpp = bPref.getWallpaper(pkg) ?: theme.wallpaper

        extractTheme(wpp) {
            // Stored configs that fail to parse, including null, start from an empty object.
            // Entries for other packages are therefore kept only when the stored JSON is valid.
            val json: JSONObject = try {
                JSONObject(user!!.configs)
            } catch (e: Exception) {
                JSONObject()
            }

            // put replaces any earlier entry for this package. For example, {"other.pkg":{…}}
            // becomes {"other.pkg":{…},"<this package>":{…}}.
            json.put(context!!.packageName, JSONObject(it))
            val configs = json.toString()

            val obj = LeanCloudObject()
            obj.setName("Users")
            obj.setObjectId(user!!.id)
            obj.put("configs", configs)

            obj.save(object : ISucceedCallback {
                override fun onSucceed() {
                    dlg.dismiss()
                    // The local user copy is updated only after the server save succeeds, so a
                    // later import in this session reads exactly what was saved.
                    user!!.configs = configs
                    Toast.makeText(context, R.string.success, Toast.LENGTH_LONG).show()
                    adapter.notifyItemChanged(position)
                    then(true)
                }

                override fun onFailed() {
                    // Failure only closes the dialog and reports false; no message is shown here.
                    dlg.dismiss()
                    then(false)
                }
            })
        }
    }

    /**
     * Copies text to the clipboard and always shows a short toast afterwards.
     */
    fun copyToClipboard(text: String) {

        // Devices before Honeycomb only have the text-based clipboard service; later ones take a
        // plain-text ClipData as the primary clip.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            val clipboard = context!!.getSystemService(Context.CLIPBOARD_SERVICE) as android.text.ClipboardManager
            clipboard.text = text

        } else {
            val clipboard = context!!.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
            val clip = ClipData.newPlainText("text label", text)
            clipboard.setPrimaryClip(clip)
        }
        Toast.makeText(context, "content to clipboard", Toast.LENGTH_SHORT).show()
    }

    /**
     * Opens UploadThemeActivity with the fragment arguments, so arguments must be set, plus the
     * isTestServer flag. It then builds the theme JSON with the current wallpaper and passes it to
     * then, which by default copies it to the clipboard.
     */
    private fun extractTheme(isTestServer: Boolean, then: (theme: String) -> Unit = { copyToClipboard(it) }) {
        context!!.startActivity(Intent(context, UploadThemeActivity::class.java).putExtras(arguments!!).putExtra("isTestServer", isTestServer))

        val pkg = context!!.packageName
        val wpp = bPref.getWallpaper(pkg) ?: theme.wallpaper

        extractTheme(wpp, then)
    }

    /**
     * Builds the full theme JSON synchronously and passes its string to then. Unlike
     * extractTheme() it includes the wallpaper, plugin slots 1 and 2 and the console widget id,
     * but not the side-folder flag or startup items.
     */
    private fun extractTheme(wpp: String, then: (theme: String) -> Unit) {

        val theme = JSONObject()


        theme.put("wallpaper", wpp)
        theme.put("initText", configurations.getInitText())
        theme.put("consoleOutput", configurations.getConsoleOutput())
        theme.put("executingString", configurations.getExecutingString())


        // Colours and sizes go through the getters that fall back to fragment arguments, so values
        // never stored still export the defaults the host passed in.
        theme.put("textSize", getTextSize())
        theme.put("colorBase", getTextColor(ITextureAris.ColorType.BASE))
        theme.put("colorApp", getTextColor(ITextureAris.ColorType.APP))
        theme.put("colorContact", getTextColor(ITextureAris.ColorType.CONTACT))
        theme.put("colorPipe", getTextColor(ITextureAris.ColorType.PIPE))
        theme.put("colorTheme", getTextColor(ITextureAris.ColorType.THEME))

        theme.put("keyboardLayout", configurations.getKeyboardLayout())
        theme.put("keyboardButtonColor", getKeyboardButtonColor())
        theme.put("keyboardBackground", getKeyboardBackgroundColor())

        theme.put("keyboardTextColor", getKeyboardTextColor())
        theme.put("InputMethod", getInputMethod())
        theme.put("keyboardStyle", getKeyboardStyle())
        theme.put("displaySymbols", configurations.displaySymbols())
        theme.put("showPlugins", configurations.showPlugins())

        theme.put("consoleStyle", configurations.getConsoleStyle())
        theme.put("consoleBarColor", getTextColor(ITextureAris.ColorType.TERMINAL_BAR))
        theme.put("consoleBackgroundColor", getTextColor(ITextureAris.ColorType.TERMINAL_BACKGROUND))

        // A fresh SingleTheme supplies the default typeface when none is stored.
        theme.put("terminalTypeface", configurations.getTerminalTypeface(SingleTheme().typeface))

        val settings = PluginSettings(context!!)

        // Plugin slots are read from PluginSettings, which is separate from InternalConfigs.
        theme.put("p_slot1", settings.getPluginId(1))
        theme.put("p_slot2", settings.getPluginId(2))

        theme.put("consoleWidgetId", configurations.getConsoleWidgetId())

        then(theme.toString())
    }

    private fun becamePremium() {
    }

    private fun addFolder(data: List<ConfigItem>) {
    }

    /**
     * Window group: toggles for the execute and input windows, a row to choose window images, and
     * the popup frequency picker.
     */
    private fun addExecutable(data: MutableList<ConfigItem>) {
        data.add(ConfigItem(ConfigItem.TYPE_GROUP, R.string.title_config_enable_auto_input, 0, ""))
        data.add(ConfigItem(ConfigItem.TYPE_BOOLEAN, R.string.title_config_execute_window, R.string.desc_config_execute_window, configurations.isWindowExecuteEnabled().toString(), { position, value ->
            val boolValue = value.toBoolean()
            configurations.setWindowExecuteEnabled(boolValue)
            EventBus.getDefault().post(ExecuteWindowEnableChangeEvent(boolValue))
        }, false))

        data.add(ConfigItem(ConfigItem.TYPE_BOOLEAN, R.string.title_config_input_window, R.string.desc_config_input_window, configurations.isWindowTypeEnabled().toString(), { position, value ->
            val boolValue = value.toBoolean()
            configurations.setWindowTypeEnabled(boolValue)
            EventBus.getDefault().post(InputWindowEnableChangeEvent(boolValue))
        }, false))

        data.add(ConfigItem(ConfigItem.TYPE_TEXT, R.string.title_config_input_window_customize, R.string.desc_config_input_window_customize, "drawable://${R.drawable.window_img_1}", { position, value ->
            selectWindow()
        }, false))

        // The picker shows 1 to 10 but works by index: the stored gap minus 1 is preselected, and
        // the chosen index plus 1 is stored. For example, a stored gap of 3 preselects index 2
        // (label 3), and choosing label 5 stores 5.
        data.add(ConfigItem(R.string.title_config_input_window_frequency, R.string.desc_config_input_window_frequency, "${configurations.getWindowTypeGap() - 1}",
                 arrayOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "10") , { position, value ->
            val gap = value.toInt() + 1
            configurations.setWindowTypeGap(gap)
            EventBus.getDefault().post(InputWindowFrequencyChangeEvent(gap))
        }, false))
    }

    /**
     * Lets the user toggle which window images are active. The saved list is a ;-joined string,
     * and the grid shows the 15 presets first, then saved entries that are not presets, such as
     * plugin previews or picked files. Each tap persists immediately.
     */
    private fun selectWindow() {
        val presets = listOf(
            "drawable://window_img_1",
            "drawable://window_img_2",
            "drawable://window_img_3",
            "drawable://window_img_4",
            "drawable://window_img_5",
            "drawable://window_img_6",
            "drawable://window_img_7",
            "drawable://window_img_8",
            "drawable://window_img_9",
            "drawable://window_img_10",
            "drawable://window_img_11",
            "drawable://window_img_12",
            "drawable://window_img_13",
            "drawable://window_img_14",
            "drawable://window_img_15"
        )

        val typeListString = configurations.getWindowTypeList()

        log("typeListString: $typeListString")

        // Empty pieces are dropped, so an empty stored string gives an empty list and not one
        // blank entry.
        val list = typeListString.split(";").filter { it.isNotEmpty() }.toMutableList()

        // subtract returns a set, so an extra entry saved twice appears only once in the grid.
        val extra = list.subtract(presets)

        val all = ArrayList<String>(presets)
        all.addAll(extra)

        val dlg = Dialog(context, R.style.MGDialog)
        dlg.setContentView(R.layout.dialog_select_popup_windows)


        val rv = dlg.findViewById<RecyclerView>(R.id.select_popup_window_rv)

        rv.layoutManager = GridLayoutManager(context, 3)

        val adapter = object : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_select_popup_window, all) {
            override fun convert(helper: BaseViewHolder, item: String) {
                val image = helper.getView<ImageView>(R.id.preview_image)
                if (item.startsWith("drawable://")) {
                    // stored entries are either a drawable name or a raw resource id
                    image.setImageResource(WrapImageLoader.drawableId(helper.itemView.context, item))
                } else {
                    image.setImageURI(Uri.parse(item))
                }
                // The selected overlay reflects membership in list, which the click handlers
                // change before asking for a rebind.
                helper.setVisible(R.id.layer_selected, list.contains(item))
            }
        }

        rv.addOnItemTouchListener(object : OnItemClickListener() {
            override fun onSimpleItemClick(windowsAdapter: BaseQuickAdapter<*, *>, view: View?, position: Int) {
                val item = all[position]
                // Toggling rewrites the whole stored string. For example, list [a, b] with b
                // tapped stores just a.
                if (list.contains(item)) {
                    list.remove(item)
                } else {
                    list.add(item)
                }
                configurations.setWindowTypeList(list.joinToString(";"))
                windowsAdapter.notifyItemChanged(position)
            }
        })

        dlg.findViewById<View>(R.id.btn_add).setOnClickListener {
            // Second dialog offering two sources for a new window image: a plugin preview or a
            // local file.
            val dlg = Dialog(context, R.style.MGDialog)
            dlg.setContentView(R.layout.dialog_select_popup_windows_add_from)

            dlg.show()

            dlg.findViewById<View>(R.id.btn_from_plugin).setOnClickListener {
                dlg.dismiss()
                val dlg2 = Dialog(context, R.style.MGDialog)
                dlg2.setContentView(R.layout.dialog_select_popup_windows_from_plugin)

                val pluginsRv = dlg2.findViewById<RecyclerView>(R.id.select_plugins_rv)
                pluginsRv.layoutManager = GridLayoutManager(context, 3)

                // Plugin previews are never shown as locked in this picker.
                pluginsRv.adapter = object :
                    BaseQuickAdapter<PluginObj, BaseViewHolder>(R.layout.item_plugin_preview, PluginFactory.getAll()) {
                    override fun convert(helper: BaseViewHolder, item: PluginObj) {
                        helper.setVisible(R.id.layer_locked, false)
                        helper.setImageResource(R.id.preview_image, item.preview)
                    }
                }

                pluginsRv.addOnItemTouchListener(object : OnItemClickListener() {
                    override fun onSimpleItemClick(pluginAdapter: BaseQuickAdapter<*, *>, view: View?, position: Int) {
                        val plugin = pluginAdapter.getItem(position) as PluginObj
                        val targetPath = "drawable://${plugin.preview}"
                        if (!list.contains(targetPath)) {
                            list.add(targetPath)
                            configurations.setWindowTypeList(list.joinToString(";"))
                            adapter.addData(targetPath)
                        }
                        dlg2.dismiss()
                    }
                })

                dlg2.show()
            }

            dlg.findViewById<View>(R.id.btn_local_file).setOnClickListener {
                dlg.dismiss()


                // The picker is kept in a field because its result comes back through
                // onActivityResult, which forwards it with submit.
                imagePicker = ImagePicker(activity)
                imagePicker!!.shouldGenerateMetadata(false)
                imagePicker!!.shouldGenerateThumbnails(false)
                imagePicker!!.setImagePickerCallback(object : ImagePickerCallback {
                    override fun onError(error: String?) {
                        log("error -> $error")
                    }

                    override fun onImagesChosen(images: MutableList<ChosenImage>?) {
                        log("log -> ${images!![0].originalPath}")

                        val targetPath = "file://${images[0].originalPath}"

                        list.add(targetPath)
                        configurations.setWindowTypeList(list.joinToString(";"))

                        // The new entry is appended to the grid and starts selected, since it was
                        // just added to list.
                        adapter.addData(targetPath)
                    }
                })

                imagePicker!!.pickImage()
            }
            
            
        }

        dlg.show()


        // The grid adapter is attached 100 ms after show, through a Handler on the calling
        // thread's looper.
        Handler().postDelayed({
            rv.adapter = adapter
        }, 100)
    }

    var imagePicker: ImagePickerImpl? = null


    /**
     * Only image-picker results are forwarded, and only when a picker exists; the library then
     * calls onImagesChosen or onError.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == Picker.PICK_IMAGE_DEVICE) {
            imagePicker?.submit(data)
        }
    }

    /**
     * Swipe toggles are stored under the keys keyboard, up and down; they post no event.
     */
    private fun addGuestures(data: MutableList<ConfigItem>) {
        data.add(ConfigItem(ConfigItem.TYPE_GROUP, R.string.title_config_gesture, 0, ""))


        data.add(ConfigItem(ConfigItem.TYPE_BOOLEAN, R.string.title_config_swipe_keyboard, R.string.empty_string, configurations.isSwipeEnabled("keyboard").toString(), { position, value ->
            configurations.setSwipeEnabled("keyboard", value.toBoolean())
        }, false))

        data.add(ConfigItem(ConfigItem.TYPE_BOOLEAN, R.string.title_config_swipe_up, R.string.content_config_swipe_up, configurations.isSwipeEnabled("up").toString(), { position, value ->
            configurations.setSwipeEnabled("up", value.toBoolean())
        }, false))

        data.add(ConfigItem(ConfigItem.TYPE_BOOLEAN, R.string.title_config_swipe_down, R.string.content_config_swipe_down, configurations.isSwipeEnabled("down").toString(), { position, value ->
            configurations.setSwipeEnabled("down", value.toBoolean())
        }, false))
    }

    /**
     * Loads installed icon packs asynchronously and then inserts an icon-pack chooser and its
     * colour toggle right after the contact row through addAfter. These rows therefore appear only
     * when the load finishes, and the destroyed check stops the callback once the fragment is
     * gone.
     */
    private fun addFolderIcons() {
        val packman = IconPackManager()
        packman.loadInstalledIconPacksAsync(context!!) {
            if(destroyed) return@loadInstalledIconPacksAsync

            val iconPacks = ArrayList<IIconPack>()
            iconPacks.addAll(packman.getInstalledIconPacksList())

            // Collect the icons and the string array.
            iconPacks.add(ArisIconPack(context!!, R.drawable.ic_file_1, "Icon1"))
            iconPacks.add(ArisIconPack(context!!, R.drawable.ic_file_white, "Icon2"))
            iconPacks.add(ArisIconPack(context!!, R.drawable.ic_file_3, "Icon3"))
            iconPacks.add(ArisIconPack(context!!, R.drawable.ic_p_code, "Icon4"))

            iconPacks.add(IconPack(context!!, "", Handler()))

            if (iconPacks.isNotEmpty()) {
                // Maps package name to index so the stored pack name selects its entry. A missing
                // or unknown name selects 0, and a duplicate package name keeps the last index.
                val entryValues = HashMap<String, Int>()

                val entryValuesString = Array<String>(iconPacks.size){""}
                for ((index, iconPack) in iconPacks.withIndex()) {
                    entryValues[iconPack.packageName] = index
                    entryValuesString[index] = iconPack.title
                }

                val currentPack = configurations.getIconPack()
                // For example, if the stored name belongs to the third pack, index is 2 and the
                // row value is "2".
                val index = (entryValues[currentPack]?:0)

                addAfter(R.string.title_config_result_contact, arrayListOf(
                        ConfigItem(R.string.title_config_icon_pack, R.string.desc_config_icon_pack,
                                "${index}", entryValuesString, { position, value ->
                            val intValue = value.toInt()

                            // value is an index into iconPacks captured by this closure, so it
                            // lines up with entryValuesString, which was filled in the same loop
                            // order.
                            val pack = iconPacks[intValue]

                            configurations.setIconPack(pack.packageName)

                            // Both icon rows post IconRefreshEvent so displayed icons are reloaded
                            // with the new pack or colour setting.
                            EventBus.getDefault().post(ConfigUtils.IconRefreshEvent())

                        }, false),
                        ConfigItem(ConfigItem.TYPE_BOOLEAN, R.string.title_config_icon_pack_color, R.string.desc_config_icon_pack_color, configurations.iconPackApplyColor().toString(), { position, value ->
                            val boolValue = value.toBoolean()

                            configurations.setIconPackApplyColor(boolValue)

                            EventBus.getDefault().post(ConfigUtils.IconRefreshEvent())

                        }, false)))
            }
        }
    }

    /**
     * Result group: view style, plugin text colour, contacts toggle, and later the icon-pack rows
     * added by addFolderIcons.
     */
    private fun addResult(data: MutableList<ConfigItem>) {
        data.add(ConfigItem(ConfigItem.TYPE_GROUP, R.string.title_config_result, 0, ""))


        val shouldLock = !isVIP && !unlockedItems.contains("result")

        val styleImages = arrayOf("drawable://${R.drawable.view_style_1}",
            "drawable://${R.drawable.view_style_2}",
            "drawable://${R.drawable.view_style_3}",
            "drawable://${R.drawable.view_style_4}")

        // Image-choice row whose value is the style index as text. The chosen index is stored and
        // announced with ResultStyleChangeEvent.
        data.add(ConfigItem(R.string.title_config_result_view_style, R.string.desc_config_result_display_view_style, "${configurations.getResultView()}",
                styleImages, { position, value ->
            val intStyle = value.toInt()
            configurations.setResultView(intStyle)
            EventBus.getDefault().post(ResultStyleChangeEvent(intStyle))
        },  shouldLock))

        // Pipe text colour row, locked under the color key for non-VIP users.
        data.add(ConfigItem(ConfigItem.TYPE_COLOR, R.string.title_config_text_color_plugins, R.string.desc_config_text_color_plugins, getTextColor(ITextureAris.ColorType.PIPE).toString(), { position, value ->
            selectTextColor(position, ITextureAris.ColorType.PIPE)
        }, !isVIP && !unlockedItems.contains("color")))

        // Shows as on only when the stored flag is true and all three permissions are granted.
        // Turning it on stores true before requesting permissions, so the flag can be true while
        // the permissions are still pending.
        data.add(ConfigItem(ConfigItem.TYPE_BOOLEAN, R.string.title_config_result_contact, R.string.desc_config_result_contact, (configurations.isContactsEnabled() && hasContactsPermission()).toString(), { position, value ->
            val boolValue = value.toBoolean()
            configurations.setContactsEnabled(boolValue)
            if (boolValue) {
                requestContactsPermission()
            } else {
                disableContacts()
            }

        }, false))

        // Runs last and asynchronously, so when the load completes the contact row it inserts
        // after is already in the adapter.
        addFolderIcons()
    }

    private fun hasContactsPermission(): Boolean {
        // Read contacts, write contacts and call phone must all be granted; one missing makes the
        // result false.
        val permissions = arrayOf<String>(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.CALL_PHONE)
        var hasAllPermissions = true
        for (permission in permissions) {
            hasAllPermissions = hasAllPermissions && ContextCompat.checkSelfPermission(context!!, permission) == PackageManager.PERMISSION_GRANTED
        }

        return hasAllPermissions
    }

    private fun requestContactsPermission() {
        if (!hasContactsPermission()) {
            val permissions = arrayOf<String>(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.CALL_PHONE)
            // Request code 0 is the one onRequestPermissionsResult maps to enableContacts.
            requestPermissions(permissions, 0)
        } else {
            enableContacts()
        }
    }

    /**
     * An empty grantResults array (an interrupted request) counts as not granted.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        var hasAllPermissions = grantResults.isNotEmpty()
        for (grantResult in grantResults) {
            hasAllPermissions = hasAllPermissions && grantResult == PackageManager.PERMISSION_GRANTED
        }

        // On denial nothing is posted, and the stored contacts flag keeps the true value already
        // written.
        if (hasAllPermissions) {
            when (requestCode) {
                0 -> enableContacts()
            }
        }
    }

    private fun enableContacts() {
        EventBus.getDefault().post(EnableContactEvent())
    }

    private fun disableContacts() {
        EventBus.getDefault().post(DisableContactEvent())
    }

    /**
     * Startup group: the init text editor and a plugin picker for items to run at startup.
     */
    private fun addStartUps(data: MutableList<ConfigItem>) {
        data.add(ConfigItem(ConfigItem.TYPE_GROUP, R.string.title_config_startup, 0, ""))


        data.add(ConfigItem(ConfigItem.TYPE_TEXT, R.string.title_config_init_text, R.string.desc_config_init_text, "", { position, value ->
            val helper = ConfigInputHelper(context!!)
            // Edits the init text with the hint strings shown under the input; the result is
            // stored as typed.
            helper.input(configurations.getInitText(), R.string.title_config_init_text, arrayOf(R.string.desc_config_init_text, R.string.config_hint_t, R.string.config_hint_v), {
                configurations.setInitText(it)
            })
        }, false))

        val startUpItems = configurations.getStartUpItems()

        // Stored as plugin ids joined by ;. Empty pieces are skipped, so an empty string gives no
        // ids.
        val list = startUpItems.split(";")

        val existed = ArrayList<Int>()
        for(pid in list){
            if(pid.isNotEmpty()){
                existed.add(pid.toInt())
            }
        }

        // existed is created once per build and edited in place by selectPlugins, so reopening the
        // dialog shows earlier toggles.
        data.add(ConfigItem(ConfigItem.TYPE_TEXT, R.string.title_config_startup_items, R.string.desc_config_startup_items, "", { position, value ->
            selectPlugins(existed)
        }, false))

    }

    /**
     * Toggles plugin ids in ids and saves them joined with ;. For example, ids [3, 7] are stored
     * as "3;7", and tapping plugin 3 again stores "7".
     */
    private fun selectPlugins(ids: MutableList<Int>) {
        val dlg = Dialog(context, R.style.MGDialog)
        dlg.setContentView(R.layout.dialog_select_plugin)
        dlg.show()

        val rv = dlg.findViewById<RecyclerView>(R.id.recyclerView)

        rv.layoutManager = GridLayoutManager(context, 2)

        // The themes section of this shared dialog layout is hidden for startup selection.
        dlg.findViewById<View>(R.id.themes).visibility = View.GONE

        val adapter = object : BaseQuickAdapter<PluginObj, BaseViewHolder>(R.layout.item_plugin_preview) {
            override fun convert(helper: BaseViewHolder, item: PluginObj) {
                helper.setImageResource(R.id.preview_image, item.preview)
                helper.setVisible(R.id.layer_locked, false)
                helper.setVisible(R.id.layer_selected, ids.contains(item.id))
            }
        }

        adapter.setNewData(PluginFactory.getAll())

        rv.addItemDecoration(object: RecyclerView.ItemDecoration(){

            val spacing = DisplayUtil.dip2px(context, 5f).toFloat()

            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                outRect.top = spacing.toInt()
                outRect.left = (spacing / 2).toInt()
                outRect.right = (spacing / 2).toInt()
            }
        })

        rv.adapter = adapter

        rv.addOnItemTouchListener(object : OnItemClickListener() {
            override fun onSimpleItemClick(pluginAdapter: BaseQuickAdapter<*, *>, view: View?, position: Int) {
                // Reads from the local adapter, which holds PluginFactory.getAll() in display
                // order.
                val plugin = adapter.getItem(position) ?: return
                if (ids.contains(plugin.id)) {
                    ids.remove(plugin.id)
                } else {
                    ids.add(plugin.id)
                }
                configurations.setStartUpItems(ids.joinToString(";"))
                adapter.notifyItemChanged(position)
            }
        })
    }

    /**
     * Console group: base text colour, text size, auto-input toggle with its optional setup row,
     * console output text and executing text.
     */
    private fun addConsole(data: MutableList<ConfigItem>) {
        data.add(ConfigItem(ConfigItem.TYPE_GROUP, R.string.title_config_console, 0, ""))


        data.add(ConfigItem(ConfigItem.TYPE_COLOR, R.string.title_config_text_color, R.string.desc_config_text_color, configurations.getTextColor(arguments!!.getInt(ConfigUtils.EXTRA_TEXT_COLOR)).toString(), { position, value ->
            selectTextColor(position, ITextureAris.ColorType.BASE)
        }, false))

        val textSize = getTextSize()
        // Text size row: value is the size as text, and the picker writes the chosen size back
        // into the row.
        data.add(ConfigItem(ConfigItem.TYPE_TEXT, R.string.title_config_text_size, R.string.desc_config_text_size, textSize.toString(), { position, value ->
            selectTextSize(position, textSize, R.string.title_config_text_size)
        }, !isVIP && !unlockedItems.contains("textSize")))

        val enable = configurations.isAutoInputEnabled()

        data.add(ConfigItem(ConfigItem.TYPE_BOOLEAN, R.string.title_config_enable_auto_input, R.string.desc_config_enable_auto_input, enable.toString(), { position, value ->
            val boolValue = value.toBoolean()
            configurations.setAutoInputEnabled(boolValue)
            EventBus.getDefault().post(AutoInputChangedEvent(boolValue))
            if (boolValue) {
                // Turning auto input on inserts the single setup row after the toggle; turning it
                // off removes one row, matching what getAutoInputConfigs returns.
                addAfter(R.string.title_config_enable_auto_input, getAutoInputConfigs())
            } else {
                removeAfter(R.string.title_config_enable_auto_input, 1)
            }

        }, false))

        // When auto input is already on, the setup row is placed directly after the toggle, where
        // addAfter would have inserted it.
        if(enable){
            data.addAll(getAutoInputConfigs())
        }

        data.add(ConfigItem(ConfigItem.TYPE_TEXT, R.string.title_config_console_output, R.string.desc_config_console_output, "", { position, value ->
            val helper = ConfigInputHelper(context!!)
            helper.input(configurations.getConsoleOutput(), R.string.title_config_console_output, arrayOf(R.string.desc_config_console_output, R.string.config_hint_t), {
                configurations.setConsoleOutput(it)
            })

        }, false))

        data.add(ConfigItem(ConfigItem.TYPE_TEXT, R.string.title_config_execute_text, R.string.desc_config_execute_text, "", { position, value ->
            val helper = ConfigInputHelper(context!!)
            // Executing text accepts the hint placeholders listed in the dialog; the text is
            // stored as typed.
            helper.input(configurations.getExecutingString(), R.string.title_config_execute_text, arrayOf(R.string.desc_config_execute_text, R.string.config_hint_s, R.string.config_hint_n, R.string.config_hint_p, R.string.config_hint_t), {
                configurations.setExecutingString(it)
            })

        }, false))
    }

    /**
     * Bar and background colour rows that fall back to the terminal colour resources when nothing
     * is stored.
     */
    private fun getTerminalStyleConsoleConfigs(): List<ConfigItem> {
        return listOf(ConfigItem(ConfigItem.TYPE_COLOR, R.string.title_config_console_bar_color, R.string.desc_config_console_bar_color,
                configurations.getTextColor(ITextureAris.ColorType.TERMINAL_BAR, context!!.resources.getColor(R.color.terminal_bar_color)).toString(), { position, value ->
            selectTextColor(position, ITextureAris.ColorType.TERMINAL_BAR)
        }, false), ConfigItem(ConfigItem.TYPE_COLOR, R.string.title_config_console_background_color, R.string.desc_config_console_background_color,
                configurations.getTextColor(ITextureAris.ColorType.TERMINAL_BACKGROUND, context!!.resources.getColor(R.color.terminal_console_color)).toString(), { position, value ->
            selectTextColor(position, ITextureAris.ColorType.TERMINAL_BACKGROUND)
        },  false))
    }

    /**
     * Returns exactly one row; the auto-input toggle's removeAfter count depends on that.
     */
    private fun getAutoInputConfigs(): List<ConfigItem> {
        return listOf(ConfigItem(ConfigItem.TYPE_TEXT, R.string.title_config_setup_auto_input, R.string.desc_config_setup_auto_input, "", { position, value ->
            val helper = ConfigInputHelper(context!!)
            helper.input(configurations.getAutoInputString(), R.string.title_config_setup_auto_input, arrayOf(R.string.desc_config_setup_auto_input), {
                configurations.setAutoInputString(it)
            })
        }, false))
    }

    private fun isLevel3Group(item: ConfigItem): Boolean{

        return arrayOf(R.string.title_config_lock_when_screen_off, R.string.title_config_user_auto_lock,
                R.string.title_config_pwd_enabled, R.string.title_config_user_pwd).contains(item.title)
    }

    /**
     * Notification group: feed toggle, clickable notifications and the app whitelist.
     */
    private fun addFeed(data: MutableList<ConfigItem>) {
        data.add(ConfigItem(R.string.title_config_notification))

        data.add(ConfigItem(ConfigItem.TYPE_BOOLEAN, R.string.title_config_notification_enable, R.string.desc_config_notification_enable, configurations.isFeedEnabled().toString(), { position, value ->
            val boolValue = value.toBoolean()
            configurations.setFeedEnabled(boolValue)
            // Only enabling opens the system notification-listener settings, after a toast naming
            // this app; disabling just stores false.
            if (boolValue) {
                Toast.makeText(context, getString(R.string.please_enable_notification, getString(R.string.app_name)), Toast.LENGTH_LONG).show()
                context!!.startActivity(Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"))
            }

        }))

        data.add(ConfigItem(ConfigItem.TYPE_BOOLEAN, R.string.title_config_notification_clickable, R.string.desc_config_notification_clickable, configurations.isNotificationClickSupported().toString(), { position, value ->
            val boolValue = value.toBoolean()
            configurations.setNotificationClickSupported(boolValue)
        }, false))

        // Opens the whitelist dialog; its changes are announced when that dialog is dismissed.
        data.add(ConfigItem(ConfigItem.TYPE_TEXT, R.string.title_config_notification_whitelist, R.string.desc_config_notification_whitelist, "", { _, value ->
            selectNotificationWhiteList()
        }))
    }

    /**
     * Shows a checklist of installed apps: the integrated packages that are installed, then
     * installed saved packages not already listed. A checkmark means the package is in whitelist,
     * which is saved on every toggle. Saved packages that are not installed are left out of the
     * list but stay in the stored string.
     */
    private fun selectNotificationWhiteList() {
        val dlg = Dialog(context, R.style.MGDialog)
        dlg.setContentView(R.layout.dialog_notification_white_list)
        dlg.show()

        val pm = context!!.packageManager

        val whiteListString = configurations.getNotificationWhiteList()
        val whitelist : MutableList<String>
        // An empty string gives an empty list, because splitting "" would give one blank entry.
        if(whiteListString.isEmpty()){
            whitelist = ArrayList()
        }else{
            whitelist = whiteListString.split(";").toMutableList()
        }

        //common packages
        val integratedWhiteList = mutableListOf("com.whatsapp", "com.tencent.mm",
                "com.tencent.mobileqq", "com.facebook.katana", "com.instagram.android")


        val finalWhiteList = ArrayList<String>()

        for (pkg in integratedWhiteList) {
            try {
                // getApplicationInfo throws when the package is not installed, so the catch simply
                // leaves that package out.
                pm.getApplicationInfo(pkg, 0)
                finalWhiteList.add(pkg)
            } catch (e1: Exception) {
            }
        }

        for (pkg in whitelist) {
            try {
                pm.getApplicationInfo(pkg, 0)

                if (!finalWhiteList.contains(pkg)) {
                    finalWhiteList.add(pkg)
                }

            } catch (e1: Exception) {
            }
        }

        val adapter = object : BaseQuickAdapter<String, BaseViewHolder>(R.layout.layout_notification_item, finalWhiteList) {
            override fun convert(helper: BaseViewHolder, item: String) {
                // Every listed package passed the installed check when the dialog was built.
                val info = pm.getApplicationInfo(item, 0)
                helper.setImageDrawable(R.id.icon, info.loadIcon(pm))
                helper.setText(R.id.name, info.loadLabel(pm))
                helper.setChecked(R.id.checkbox, whitelist.contains(item))
            }
        }

        val rv = dlg.findViewById<RecyclerView>(R.id.recyclerView)

        rv.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        rv.adapter = adapter

        rv.addOnItemTouchListener(object : OnItemClickListener() {
            override fun onSimpleItemClick(listAdapter: BaseQuickAdapter<*, *>, view: View?, position: Int) {
                val pkg = adapter.getItem(position) ?: return
                if (whitelist.contains(pkg)) {
                    whitelist.remove(pkg)
                } else {
                    whitelist.add(pkg)
                }
                configurations.setNotificationWhiteList(whitelist.joinToString(";"))
                adapter.notifyItemChanged(position)
            }
        })

        dlg.findViewById<View>(R.id.btn_add).setOnClickListener {

            val helper = ConfigInputHelper(context!!)
            // A typed package name is kept only if it is installed. It is added to the stored list
            // and to the visible list without duplicates, and anything else is dropped by the
            // catch.
            helper.input("", R.string.title_config_add_whitelist, arrayOf(R.string.desc1_config_add_whitelist, R.string.desc2_config_add_whitelist, R.string.desc3_config_add_whitelist), { pkg ->
                try {
                    pm.getApplicationInfo(pkg, 0)
                    if (!whitelist.contains(pkg)) {
                        whitelist.add(pkg)
                        configurations.setNotificationWhiteList(whitelist.joinToString(";"))
                    }
                    if (!adapter.data.contains(pkg)) {
                        adapter.addData(pkg)
                    }
                } catch (e1: Exception) {
                }
            })

        }

        // One event on dismiss covers all toggles and additions made while the dialog was open.
        dlg.setOnDismissListener {
            EventBus.getDefault().post(NotificationWhitelistChangeEvent())
        }
    }

    /**
     * Keyboard group: the show-on-start toggle and the input-method picker. The rows after the
     * picker depend on the method: 0 is the built-in keyboard with eight rows from addKeyboard,
     * and any other value gives the single system-input row.
     */
    private fun addInputMethod(data: MutableList<ConfigItem>) {
        data.add(ConfigItem(R.string.title_config_keyboard))


        data.add(ConfigItem(ConfigItem.TYPE_BOOLEAN, R.string.title_config_show_keyboard_on_start, R.string.desc_config_show_keyboard_on_start, configurations.showKeyboardOnResume().toString(), { _, value ->
            configurations.showKeyboardOnResume(value.toBoolean())
        }, false))


        val input = getInputMethod()

        data.add(ConfigItem(R.string.title_config_input_method, R.string.desc_config_input_method, "$input", context!!.resources.getStringArray(R.array.input_method), { position, value ->
            log("keyboard -> $value")
            val intValue = value.toInt()

            // addList is built even when it is not inserted, because its size is the number of
            // keyboard rows to remove.
            val addList = ArrayList<ConfigItem>()
            addKeyboard(addList)

            // Choosing 0 removes one row (the system-input toggle) and inserts the keyboard rows.
            // Any other choice removes as many rows as addKeyboard produces, eight, and inserts
            // the system row.
            if (intValue == 0) {
                removeAfter(R.string.title_config_input_method, 1)//remove is system

                addAfter(R.string.title_config_input_method, addList)

            } else {

                removeAfter(R.string.title_config_input_method, addList.size)

                addAfter(R.string.title_config_input_method, getSystemInput())
            }

            // The row swap happens before the new method is stored and announced.
            configurations.setInputMethod(intValue)
            EventBus.getDefault().post(InputmethodChangeEvent(intValue))

        }, false))


        if (input == 0) {
            addKeyboard(data)
        } else {
            addSystemInput(data)
        }
    }

    /**
     * Reassigning the adapter forces every visible row to rebind. Only a true value clears locks;
     * a false value leaves existing lock flags as they are.
     */
    private fun onPremiumChanged(vip: Boolean) {
        isVIP = vip

        if(vip){
            becamePremium()

            notifyUnlocked()
        }

        recyclerView.adapter = null
        recyclerView.adapter = adapter

    }

    private fun addSystemInput(data: MutableList<ConfigItem>) {
        data.addAll(getSystemInput())
    }

    private fun getSystemInput(): ArrayList<ConfigItem> {
        return arrayListOf(ConfigItem(ConfigItem.TYPE_BOOLEAN, R.string.title_config_show_status_bar, R.string.desc_config_show_status_bar, configurations.shouldImmerseWithSystemInput().toString(), { position, value ->
            configurations.shouldImmerseWithSystemInput(value.toBoolean())
        }, false))
    }

    /**
     * Each getter passes the matching fragment argument as the default, so arguments must be set;
     * a missing key gives 0, as Bundle.getInt does.
     */
    private fun getInputMethod(): Int {
        return configurations.getInputMethod(arguments!!.getInt(ConfigUtils.EXTRA_KEYBOARD_METHOD))
    }

    private fun getKeyboardTextColor(): Int {
        return configurations.getKeyboardTextColor(arguments!!.getInt(ConfigUtils.EXTRA_KEYBOARD_TEXT_COLOR))
    }

    private fun getKeyboardBackgroundColor(): Int {
        return configurations.getKeyboardBackground(arguments!!.getInt(ConfigUtils.EXTRA_KEYBOARD_BACKGROUND))
    }

    private fun getKeyboardButtonColor(): Int {
        return configurations.getKeyboardButtonColor(arguments!!.getInt(ConfigUtils.EXTRA_KEYBOARD_BUTTON_COLOR))
    }

    private fun getKeyboardStyle(): Int {
        return configurations.getKeyboardStyle(arguments!!.getInt(ConfigUtils.EXTRA_KEYBOARD_STYLE))
    }

    /**
     * Adds eight rows, all locked under the keyboard key for non-VIP users; removeAfter in
     * addInputMethod relies on this count.
     */
    private fun addKeyboard(data: MutableList<ConfigItem>) {
        data.add(ConfigItem(R.string.title_config_keyboard_height, R.string.desc_config_keyboard_height, "${configurations.getKeyboardLayout()}",
                context!!.resources.getStringArray(R.array.keyboard_heights), { position, value ->
            val intValue = value.toInt()
            configurations.setKeyboardLayout(intValue)
            EventBus.getDefault().post(KeyboardHeightSetEvent(intValue))
        }
        , !isVIP && !unlockedItems.contains("keyboard")))


        // The background colour is stored without posting an event, unlike the text and button
        // colours below.
        data.add(ConfigItem(ConfigItem.TYPE_COLOR, R.string.title_config_keyboard_background, R.string.desc_config_keyboard_background,
                getKeyboardBackgroundColor().toString() , { position, value ->
            selectColor(position, { configurations.setKeyboardBackground(it) })
        }, !isVIP && !unlockedItems.contains("keyboard")))

        data.add(ConfigItem(ConfigItem.TYPE_COLOR, R.string.title_config_keyboard_text_color, R.string.desc_config_keyboard_text_color,
                getKeyboardTextColor().toString(), { position, value ->
            selectColor(position, {
                configurations.setKeyboardTextColor(it)
                EventBus.getDefault().post(KeyboardTextColorSetEvent(it))
            })

        }, !isVIP && !unlockedItems.contains("keyboard")))

        data.add(ConfigItem(ConfigItem.TYPE_COLOR, R.string.title_config_keyboard_button_color, R.string.desc_config_keyboard_button_color,
                getKeyboardButtonColor().toString(), { position, value ->
            selectColor(position, {
                configurations.setKeyboardButtonColor(it)
                EventBus.getDefault().post(KeyboardButtonColorSetEvent(it))
            })

        }, !isVIP && !unlockedItems.contains("keyboard")))

        val styleImages = arrayOf("drawable://${R.drawable.preview_keyboard_rect}",
            "drawable://${R.drawable.preview_keyboard_line}",
            "drawable://${R.drawable.preview_keyboard_none}",
            "drawable://${R.drawable.preview_keyboard_solid}",
            "drawable://${R.drawable.preview_keyboard_rect2}",
            "drawable://${R.drawable.preview_keyboard_oval}")


        val keyboardStyle = getKeyboardStyle()

        // Style index row; style 2 is the one that template application treats as text-coloured.
        data.add(ConfigItem(R.string.title_config_keyboard_style, R.string.desc_config_keyboard_style, "$keyboardStyle", styleImages , { position, value ->
            val intValue = value.toInt()
            configurations.setKeyboardStyle(intValue)
            EventBus.getDefault().post(KeyboardStyleSetEvent(intValue))
        },  !isVIP && !unlockedItems.contains("keyboard")))

        data.add(ConfigItem(ConfigItem.TYPE_BOOLEAN, R.string.title_config_keyboard_display_symbols, R.string.desc_config_keyboard_display_symbols, configurations.displaySymbols().toString(), { position, value ->
            val boolValue = value.toBoolean()
            configurations.setDisplaySymbols(boolValue)
            EventBus.getDefault().post(DisplaySymbolChangeEvent(boolValue))
        }, !isVIP && !unlockedItems.contains("keyboard")))


        data.add(ConfigItem(ConfigItem.TYPE_BOOLEAN, R.string.title_config_keyboard_sound_effect, R.string.desc_config_keyboard_sound_effect, configurations.isKeyboardSoundEffectEnabled().toString(), { position, value ->
            val boolValue = value.toBoolean()
            configurations.setKeyboardSoundEffectEnabled(boolValue)

            EventBus.getDefault().post(KeyboardSoundEffectEnableEvent(boolValue))

        }, !isVIP && !unlockedItems.contains("keyboard")))

        // Vibration is an index into the keyboard_vibration string array.
        val vibration = configurations.getKeyboardVibration()

        data.add(ConfigItem(R.string.title_config_keyboard_vibrate, R.string.desc_config_keyboard_vibrate, "$vibration", context!!.resources.getStringArray(R.array.keyboard_vibration), { position, value ->
            val intValue = value.toInt()
            configurations.setKeyboardVibration(intValue)
            EventBus.getDefault().post(KeyboardVibrationSetEvent(intValue))
        }, !isVIP && !unlockedItems.contains("keyboard")))
    }

    private fun isLevel2Group(item: ConfigItem): Boolean {
        return arrayOf(R.string.title_config_keyboard_background,
                R.string.title_config_keyboard_button_color,
                R.string.title_config_keyboard_display_symbols,
                R.string.title_config_keyboard_sound_effect,
                R.string.title_config_keyboard_style,
                R.string.title_config_keyboard_vibrate,
                R.string.title_config_keyboard_text_color).contains(item.title)
    }

    /**
     * Offers sizes 5 to 14 as text, and the current size's index is preselected; for example, size
     * 8 opens at index 3. The chosen text is parsed, stored and announced.
     */
    private fun selectTextSize(position: Int, size: Int, title: Int) {
        val list = arrayListOf<String>()
        for(i in 0 until 10){
            list.add("${i + 5}")
        }

        pickValues(position, list.indexOf(size.toString()), title, list, {
            val intValue = it.toInt()
           configurations.setTextSize(intValue)
            EventBus.getDefault().post(TextSizeChangeEvent(intValue))
        })
    }

    /**
     * position is an adapter position, not a resource id. After `then` runs, the row at position gets
     * the chosen value and is rebound.
     */
    private fun <T> pickValues(position: Int, selectedIndex: Int, title: Int, list: List<T>, then: (T) -> Unit) {
        val container = LayoutInflater.from(context).inflate(R.layout.layout_wheel_picker, null)
        val picker = container.findViewById<WheelPicker>(R.id.wheelPicker)

        picker.setData(list)
        // selectedIndex is the position in list, not the value itself.
        picker.selectedItemPosition = selectedIndex

        AlertDialog.Builder(context!!)
                .setTitle(title)
                .setView(container)
                .setPositiveButton(R.string.ok) { d, _ ->
                    val t = list[picker.currentItemPosition]
                    then(t)

                    // The row shows the chosen item as text, for example "12" for size 12, and is
                    // rebound right away.
                    adapter.data[position].value = "$t"
                    adapter.notifyItemChanged(position)

                    d.dismiss()
                }
                .show()
    }

    /**
     * The row's value must be an integer colour string, because it is parsed as the picker's
     * starting colour. The row is updated only after `then` has stored the colour.
     */
    private fun selectColor(position: Int, then: (value: Int) -> Unit) {
        // model is the same object the adapter holds, so writing value updates the row itself.
        val model = adapter.data[position]

        ColorPickerDialogBuilder
                .with(context)
                .initialColor(model.value.toInt())
                .showColorEdit(true)
                .setPositiveButton(R.string.ok) { dialog, selectedColor, allColors ->
                    then(selectedColor)
                    model.value = selectedColor.toString()
                    adapter.notifyItemChanged(position)

                    dialog.dismiss()
                }
                .build().show()
    }

    /**
     * Stores the colour, tells listeners through TextColorSetEvent, then writes the same value
     * back into row position so the swatch matches.
     */
    private fun selectTextColor(position: Int, type: ITextureAris.ColorType) {
        val model = adapter.data[position]

        ColorPickerDialogBuilder
                .with(context)
                .initialColor(model.value.toInt())
                .showColorEdit(true)
                .setPositiveButton(R.string.ok) { dialog, selectedColor, allColors ->
                    configurations.setTextColor(type, selectedColor)
                    EventBus.getDefault().post(TextColorSetEvent(type, selectedColor))
                    // Stored as the colour's int in decimal text, the form selectColor and this
                    // method parse back with toInt.
                    model.value = "$selectedColor"
                    adapter.notifyItemChanged(position)

                    dialog.dismiss()
                }
                .build().show()
    }


    /**
     * Display group: theme colour, user name and terminal font.
     */
    private fun addTextureAris(data: MutableList<ConfigItem>) {
        data.add(ConfigItem(ConfigItem.TYPE_GROUP, R.string.title_config_display, 0, ""))


        data.add(ConfigItem(ConfigItem.TYPE_COLOR, R.string.title_config_theme_color, R.string.desc_config_theme_color,
                getTextColor(ITextureAris.ColorType.THEME).toString(), { position, value ->
            selectTextColor(position, ITextureAris.ColorType.THEME)
        }, !isVIP && !unlockedItems.contains("color")))


        data.add(ConfigItem(ConfigItem.TYPE_TEXT, R.string.title_config_user_name, R.string.desc_config_user_name, configurations.getUserName() ?: "", { position, value ->
            ConfigInputHelper(context!!).input(configurations.getUserName() ?: "" , R.string.title_config_user_name, arrayOf(R.string.desc_config_user_name) , {

                configurations.setUserName(it)
                // The row takes the new name right after it is stored, so it appears without
                // rebuilding the list.
                adapter.data[position].value = it
                adapter.notifyItemChanged(position)

            })
        }, false))


        val terminalFonts = arrayOf("drawable://${R.drawable.font_consolas}",
            "drawable://${R.drawable.font_digital}",
            "drawable://${R.drawable.font_future}",
            "drawable://${R.drawable.font_future2}",
            "drawable://${R.drawable.font_future3}",
            "drawable://${R.drawable.font_future4}",
            "drawable://${R.drawable.font_ubuntu}",
            "drawable://${R.drawable.font_beb}",
            "drawable://${R.drawable.font_expressway}",
            "drawable://${R.drawable.font_word}",
            "drawable://${R.drawable.font_playfair}")

        // Must stay index-aligned with terminalFonts, because one index picks both the preview and
        // the stored file. For example, index 6 shows font_ubuntu and stores ubuntu.ttf.
        val terminalFontsFileNames = arrayOf("Consolas.ttf",
                "digital.ttf",
                "future.ttf",
                "future2.ttf",
                "future3.ttf",
                "future4.ttf",
                "ubuntu.ttf",
                "beb.ttf",
                "expressway.ttf",
                "word.ttf",
                "playfair.ttf")

        // indexOf gives -1 when the stored typeface is not one of these file names.
        val index = terminalFontsFileNames.indexOf(configurations.getTerminalTypeface(theme.typeface))

        data.add(ConfigItem(R.string.title_config_font, R.string.content_config_font, "$index", terminalFonts, { position, value ->
            configurations.setTerminalTypeface(terminalFontsFileNames[value.toInt()])
        }, !isVIP && !unlockedItems.contains("typeface")))

    }

    /**
     * The default comes from an argument whose key is EXTRA_TEXT_COLOR with the colour type's
     * string form appended.
     */
    private fun getTextColor(type: ITextureAris.ColorType): Int {

        return configurations.getTextColor(type, arguments!!.getInt(ConfigUtils.EXTRA_TEXT_COLOR + type))
    }

    private fun getTextSize(): Int {
        return configurations.getTextSize(configurations.getTextSize(arguments!!.getInt(ConfigUtils.EXTRA_TEXT_SIZE)))
    }

    override fun onBackPressed(): Boolean {

        // A console style change takes priority: it posts RestartEvent and skips the snapshot
        // comparison entirely.
        if (consoleStyle != configurations.getConsoleStyle()) {
            EventBus.getDefault().post(RestartEvent())
        } else {
            if (originalConfig != extractTheme()) {
                configurations.restoreTheme(originalConfig)
            }
        }
        // Returns the base class result, so the back press is handled as it would be without these
        // checks.
        return super.onBackPressed()
    }

    private fun rateUs() {
        WebsiteUtil.start(context!!, "https://play.google.com/store/apps/details?id=${context!!.packageName}")
    }

    /**
     * Opens the premium dialog. If it closes without a single purchase, a VIP purchase or earned
     * points, the rate-to-unlock dialog is offered when its remote flag is on and the campaign
     * still has display times left. Otherwise the earn-points dialog appears when its remote flag
     * is on.
     */
    override fun goPremium() {
        PremiumDialog(activity!!, billingManager as IBillManager, "config")
                .setDismissCallback {
                    if (it == IPremium.Status.PURCHASED_SINGLE || it == IPremium.Status.PURCHASED_VIP || it == IPremium.Status.EARN_POINTS) {

                    } else {
                        if(RemoteConfig().getBoolean(RemoteConfig.IS_CONFIG_AVAILABLE) && configurations.getCampaignDisplayTimes("rate_us_unlock_dialog") > 0){
                            // The display time is recorded as soon as the dialog is shown, before
                            // the user picks either button.
                            configurations.updateCampaignLastDisplayTime("rate_us_unlock_dialog")

                            val dialog = Dialog(context, R.style.MGDialog)

                            dialog.setContentView(R.layout.dialog_rate_us_to_unlock)

                            dialog.show()

                            dialog.findViewById<View>(R.id.btn_ok).setOnClickListener {
                                rateUs()
                                dialog.dismiss()
                                // Rating marks the config as available and unlocks all current
                                // rows at once.
                                bPref.setConfigAvailable(true)
                                notifyUnlocked()
                            }

                            dialog.findViewById<View>(R.id.btn_dismiss).setOnClickListener{
                                dialog.dismiss()
                            }

                        }else if(RemoteConfig().getBoolean(RemoteConfig.DISPLAY_EARN_POINTS_DIALOG)){
                            UnlockWidget4FreeDialog(activity!!, "config", UnlockWidget4FreeDialog.METHOD_EARN_POINTS).show()
                        }

                    }
                }.show()
    }

    /**
     * Clears every lock flag in the current list and rebinds all rows; rows inserted later get
     * whatever lock flag they were built with.
     */
    private fun notifyUnlocked() {
        adapter.data.forEach{
            if(it.locked){
                it.locked = false
            }
        }
        adapter.notifyDataSetChanged()
    }

    /**
     * Inserts after the first row (not group header) whose title matches. If no row has that
     * title, the list is left unchanged.
     */
    private fun addAfter(title: Int, addList: List<ConfigItem>) {
        for ((index, item) in adapter.data.withIndex()) {
            if (item.title == title && item.type != ConfigItem.TYPE_GROUP) {
                adapter.addData(index + 1, addList)
                // break is required because addData shifts the list, and iterating further over it
                // after the change is not allowed.
                break
            }
        }
    }

    // removes the `size` items that directly follow the row (not group header) with the given title
    private fun removeAfter(title: Int, size: Int) {
        for ((index, item) in adapter.data.withIndex()) {
            if (item.title == title && item.type != ConfigItem.TYPE_GROUP) {
                val changedIndex = index + 1
                // Removing at the same index each time works because each removal shifts the next
                // row into that slot. For example, size 3 with the match at index 4 removes
                // original rows 5, 6 and 7.
                for (i in 1..size) {
                    adapter.remove(changedIndex)
                }
                // Returns at once so the loop never continues over the list it has just changed.
                return
            }
        }
    }

    @Subscribe
    fun onPremiumChange(event: PremiumChangeEvent) {
        onPremiumChanged(event.isVIP)
    }

    /**
     * Snapshot used only for change detection. It is compared as a string, so it relies on the
     * same keys being put in the same order on every call, which this method does. Side-folder and
     * startup items are added only when set.
     */
    fun extractTheme(): String {
        val theme = JSONObject()

        theme.put("initText", configurations.getInitText())
        theme.put("consoleOutput", configurations.getConsoleOutput())
        theme.put("executingString", configurations.getExecutingString())

        theme.put("textSize", getTextSize())
        theme.put("colorBase", getTextColor(ITextureAris.ColorType.BASE))
        theme.put("colorApp", getTextColor(ITextureAris.ColorType.APP))
        theme.put("colorContact", getTextColor(ITextureAris.ColorType.CONTACT))
        theme.put("colorPipe", getTextColor(ITextureAris.ColorType.PIPE))
        theme.put("colorTheme", getTextColor(ITextureAris.ColorType.THEME))

        theme.put("keyboardLayout", configurations.getKeyboardLayout())
        theme.put("keyboardButtonColor", getKeyboardButtonColor())
        theme.put("keyboardBackground", getKeyboardBackgroundColor())

        theme.put("keyboardTextColor", getKeyboardTextColor())
        theme.put("InputMethod", getInputMethod())
        theme.put("keyboardStyle", getKeyboardStyle())
        theme.put("displaySymbols", configurations.displaySymbols())
        theme.put("showPlugins", configurations.showPlugins())

        theme.put("consoleStyle", configurations.getConsoleStyle())
        theme.put("consoleBarColor", getTextColor(ITextureAris.ColorType.TERMINAL_BAR))
        theme.put("consoleBackgroundColor", getTextColor(ITextureAris.ColorType.TERMINAL_BACKGROUND))

        theme.put("terminalTypeface", configurations.getTerminalTypeface(SingleTheme().typeface))

        // only stored when it differs from the default
        if (configurations.isSideFolderEnabled() != context!!.resources.getBoolean(R.bool.df_isSideFolderEnabled)) {
            theme.put("isSideFolderEnabled", configurations.isSideFolderEnabled())
        }

        val startupItems = configurations.getStartUpItems()
        // An empty startup list is left out, so clearing startup items changes the snapshot.
        if (startupItems.isNotEmpty()) {
            theme.put("startUpItems", startupItems)
        }

        return theme.toString()
    }

    /**
     * True when every bit of target is set in flag. For example, flag 6 with target 2 gives true,
     * and with target 1 gives false.
     */
    private fun check(flag: Int, target: Int): Boolean {
        return (flag and target) == target
    }

    companion object {

        /**
         * config value that makes initData build only the keyboard rows.
         */
        val CONFIG_KEYBOARD = 1

        fun start(context: Context, bundle: Bundle? = null, config: Int = 0){
            // A caller's bundle is modified in place by the put below; without one a new bundle is
            // made. The bundle then opens TerminalActivity hosting this fragment.
            val args = bundle ?: Bundle()
            args.putInt("config", config)

            TerminalActivity.start(context, ConfigurationFragment::class.java, args, 1048592)
        }

    }

}

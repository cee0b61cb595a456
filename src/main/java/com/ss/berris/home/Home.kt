/*
 * Hosts a remote launcher activity (mRemoteActivity) and connects it to the configuration, store,
 * tutorial, billing and advertising flows. Configuration changes arrive as EventBus events. Each
 * @Subscribe handler forwards an event to the remote activity only when that activity implements
 * the matching capability interface, and drops it otherwise. Launch intents are read in onCreate
 * and onNewIntent to pick a startup action such as applying a theme, resuming the tutorial or
 * offering a free theme. Some work waits for a later moment: the one-shot lambdas onResumeHold and
 * waitForAdDisplayed hold it until the next onResume or the next displayed ad, and each is reset
 * to a no-op after it runs.
 */
package com.ss.berris.home

import android.app.Activity
import android.app.Dialog
import android.app.WallpaperManager
import android.content.Intent
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import billing.BillingConstants
import billing.EarnPointsAnalystics
import billing.PurchaseAnalystics
import billing.UnlockWidget4FreeDialog
import billing.WatchAdToUnlockDialogYouKnowWhatThisClassIsReallyNotUsedSoDontLookAtIt

import com.activeandroid.query.Select
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.chad.library.adapter.base.util.DisplayUtil
import com.flask.colorpicker.ColorPickerView
import com.shinado.piping.keyboard.KeyboardStyle
import com.ss.aris.KeyboardTheme
import com.ss.aris.SingleTheme
import com.ss.aris.open.console.functionality.ITextureAris
import com.ss.aris.open.pipes.MarketingHelper
import com.ss.aris.open.pipes.impl.ScriptConvertor
import com.ss.aris.open.pipes.pri.PRI
import com.ss.arison.configs.HasNewThemeEvent
import com.ss.arison.configs.InputmethodChangeEvent
import com.ss.arison.configs.TextColorSetEvent
import com.ss.arison.configs.TextSizeChangeEvent
import com.ss.arison.configs.ThemeAppliedEvent
import com.ss.arison.configs.WallpaperSelectedEvent
import com.ss.arison.plugins.PurchaseUnlockWidgets
import com.ss.berries.R
import com.ss.berris.BaseBerrisLauncher
import com.ss.berris.ConfigUtils
import com.ss.berris.IContact
import com.ss.berris.IKeyboard
import com.ss.berris.IKeyboardV24
import com.ss.berris.IKeyboardV26
import com.ss.berris.IPremium
import com.ss.berris.ISystemWallpaper
import com.ss.berris.ITexture
import com.ss.berris.ITextureSize
import com.ss.berris.IWallpaper
import com.ss.berris.LongClickable
import com.ss.berris.StartInterstitialEvent
import com.ss.berris.accounts.LoginActivity
import com.ss.berris.accounts.RedeemPremiumHelper
import com.ss.berris.ads.AdType
import com.ss.berris.ads.BaseInterstitialHome
import com.ss.berris.analystics.Analystics
import com.ss.berris.analystics.UserBehaviorAnalysis
import com.ss.berris.billings.PremiumChangeEvent
import com.ss.berris.billings.WidgetUnlockEvent
import com.ss.berris.configs.ApplyThemeHelper
import com.ss.berris.configs.ColorTemplateFactory
import com.ss.berris.configs.ConfigTemplate
import com.ss.berris.configs.ConfigurationFragment
import com.ss.berris.configs.FeedStyleChangeEvent
import com.ss.berris.configs.HomeConfigDialog
import com.ss.berris.configs.StartConfigEvent
import com.ss.berris.configs.contacts.DisableContactEvent
import com.ss.berris.configs.contacts.EnableContactEvent
import com.ss.berris.configs.keyboard.DisplaySymbolChangeEvent
import com.ss.berris.configs.keyboard.KeyboardBackgroundColorSetEvent
import com.ss.berris.configs.keyboard.KeyboardButtonColorSetEvent
import com.ss.berris.configs.keyboard.KeyboardHeightSetEvent
import com.ss.berris.configs.keyboard.KeyboardSoundEffectEnableEvent
import com.ss.berris.configs.keyboard.KeyboardStyleSetEvent
import com.ss.berris.configs.keyboard.KeyboardTextColorSetEvent
import com.ss.berris.configs.keyboard.KeyboardVibrationSetEvent
import com.ss.berris.helper.LaunchHelper
import com.ss.berris.helper.WebsiteUtil
import com.ss.berris.impl.BerrisPreference
import com.ss.berris.impl.Methods
import com.ss.berris.market.CampaignHelper
import com.ss.berris.saas.LeanCloudObject
import com.ss.berris.store.ApplyForFreeDialog
import com.ss.berris.store.GoPremiumFreeDialog
import com.ss.berris.store.WatchAdToApplyDialog
import com.ss.berris.themes.ResetEvent
import com.ss.berris.themes.Theme2
import com.ss.berris.themes.ThemeLoadHelper
import com.ss.berris.themes.ThemeStore2Fragment
import com.ss.berris.tutorial.ConfigPopupWindowDialog
import com.ss.berris.tutorial.TutorialLog
import com.ss.berris.tutorial.TutorialResultsViewDialog
import com.ss.berris.tutorial.TutorialSelectColorDialog
import com.ss.berris.tutorial.TutorialSelectConsoleDialog
import com.ss.berris.tutorial.TutorialSelectKeyboardDialog
import com.ss.berris.tutorial.TutorialSelectWidgetsDialog
import com.ss.berris.tutorial.TutorialTextAppearanceDialog
import com.ss.berris.widget.ProgressDialog
import com.ss.common.Logger
import com.ss.common.WrapImageLoader
import com.bravonex.ApplyDailyFreeThemeDialog

import configs.RemoteConfig

import dimension.FlavorHelper

import fcm.FcmPayload
import fcm.FirebaseMessageHandleActivity
import fcm.PushNotificationEvent

import indi.shinado.piping.account.LoginRequestEvent
import indi.shinado.piping.account.UserInfo
import indi.shinado.piping.bill.PurchaseItem
import indi.shinado.piping.bridge.ICampaignBridge
import indi.shinado.piping.bridge.IConfigBridge
import indi.shinado.piping.bridge.IInstantRun
import indi.shinado.piping.bridge.INotification
import indi.shinado.piping.bridge.IPushNotification
import indi.shinado.piping.bridge.IScriptExecutor
import indi.shinado.piping.bridge.ITutorialBridge
import indi.shinado.piping.config.RestartEvent
import indi.shinado.piping.feed.NotificationEvent
import indi.shinado.piping.feed.NotificationLifecycleEvent
import indi.shinado.piping.pipes.impl.action.text.InstantRunChangeEvent
import indi.shinado.piping.saas.IFoundCallback
import indi.shinado.piping.saas.ISObject
import indi.shinado.piping.saas.ISucceedCallback
import indi.shinado.piping.saas.SaasFactory

import java.util.Date
import java.util.HashSet

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Activity that implements the config, campaign and tutorial bridges. Nearly every feature is
 * reached through mRemoteActivity, which is checked with `is` before each capability is used.
 */
@Suppress("ControlFlowWithEmptyBody")
class Home: BaseInterstitialHome(), IConfigBridge, ICampaignBridge, ITutorialBridge {

    override fun start() {
        //nothing happens
    }

    /**
     * Returns the same SingleTheme instance that restoreColor reads its fallback text colors from.
     */
    fun getSingleTheme(): SingleTheme {
        return theme
    }

    /**
     * Only reached from onResume after rateUs has set goingToRateUs. The early return keeps the
     * VIP flag write, the PremiumChangeEvent and the dialog to a single time, even if the user
     * rates again later.
     */
    private fun becomePremiumByRatingUs() {
        if(bPref.isPremiumVIP)
            return
        bPref.isPremiumVIP = true
        EventBus.getDefault().post(PremiumChangeEvent(true))
        val d = Dialog(this, R.style.MGDialog)
        d.setContentView(R.layout.dialog_become_premium)
        d.show()
        d.findViewById<View>(R.id.btn_ok).setOnClickListener { d.dismiss() }
    }

    /**
     * Has two routes. When ads are disabled, the full configuration screen opens directly; this
     * needs a non-null mRemoteActivity, because the `!!` throws otherwise. Otherwise
     * HomeConfigDialog is shown, and the int it reports on dismiss picks the next step.
     */
    override fun config() {
        if(Methods.isAdsDisabled())
            ConfigurationFragment.start(this, ConfigUtils().getBundle(this, mRemoteActivity!!, pluginPkg ?: ""))
        else {
            // The dismiss code -1 means no item was picked, and it can show a go-premium ad if
            // remote config allows. Any other code is passed to config(Int); for example,
            // IConfigBridge.WALLPAPER leads to selectWallpaper().
            val onDismiss: (Int) -> Unit = {
                log("HomeConfigDialog dismiss->$it")
                when (it) {
                    -1 -> {
                        if (remoteConfig.getBoolean(RemoteConfig.AD_ENABLED_HOME_CONFIG)) {
                            displayAd(AdType.GO_PREMIUM_DIALOG)
                        }
                    }
                    else -> config(it)
                }
            }
            // Any exception thrown while building or showing the dialog is swallowed, so in that
            // case config() does nothing visible.
            try {
                HomeConfigDialog(this, onDismiss).show()
            } catch (e: Exception) {
            }
        }
    }

    /**
     * A null pluginPkg is passed on as an empty string, the same fallback config() uses.
     */
    override fun store() {
        ThemeStore2Fragment.start(this, pluginPkg ?: "")
    }

    override fun onPause() {
        super.onPause()
        // Billing pause and resume are forwarded after the super calls, so they follow the
        // activity lifecycle one to one.
        billingManager.onPause()
    }

    override fun onResume() {
        super.onResume()
        billingManager.onResume()
        // This is called on every resume, but preloadThemes rate-limits itself using the remote
        // CHECK_THEMES_TIME_MIN gap.
        preloadThemes()

        // onResumeHold is set by showFreeMethodDialog when the user leaves to earn points. It runs
        // here once and is then reset, so later resumes don't deliver the status again.
        onResumeHold()
        onResumeHold = {}
        // The flag is cleared before the premium grant so that the grant happens on only the first
        // resume after the rating page was opened.
        if(goingToRateUs){
            goingToRateUs = false
            becomePremiumByRatingUs()
        }
        reportAppliedThemesCount()
    }

    /**
     * Reports the applied-themes count at most once per hour. When the stored time is 0, it is set
     * to now and lastTime becomes now, so the first call never reports. Example: the stored time
     * is 10:00; a resume at 10:59 gives a difference under 3600000 ms and is skipped; a resume at
     * 11:00 reports and stores 11:00.
     */
    private fun reportAppliedThemesCount(){
        var lastTime = configurations.getCampaignLastDisplayTime("report_applied_themes_count")
        if(lastTime == 0L) {
            lastTime = System.currentTimeMillis()
            configurations.updateCampaignLastDisplayTime("report_applied_themes_count")
        }

        // report at most once an hour
        if(System.currentTimeMillis() - lastTime >= 3600000L){
            configurations.updateCampaignLastDisplayTime("report_applied_themes_count")
            // The event name carries the version and the count, for example "APCount_<version>_7"
            // when seven themes have been applied.
            Analystics.report(this, "APCount_${Methods.getVersionNameCode()}_${configurations.appliedThemesCount}")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The preferences and the behaviour analysis are assigned before super.onCreate.
        // checkFlags runs after the base setup has finished, since its branches use
        // configurations, remoteConfig and mRemoteActivity.
        this.bPref = BerrisPreference(this)

        ubAnalysis = UserBehaviorAnalysis(this)
        super.onCreate(savedInstanceState)
        checkFlags(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // A reused activity gets its new intent here, so the same flag dispatch runs for every
        // delivered intent, not only the first.
        checkFlags(intent)
    }

    /**
     * Reads three int extras, each defaulting to 0, and runs the first matching branch. Action
     * checks come before flag checks. Example: an intent with action 0 and flag 0, opened by a
     * non-VIP user, goes to the else branch and may offer the free theme with source "home".
     */
    private fun checkFlags(intent: Intent){
        val flag = intent.getIntExtra("flag", 0)
        val action = intent.getIntExtra("action", 0)
        val themeId = intent.getIntExtra("themeId", 0)

        log("check action: $flag, $action, $themeId")

        // This is true when the intent carried any instruction, either a non-zero flag or a
        // non-zero action.
        hasFlag = flag != 0 || action != 0

        when {
            action == RestartEvent.ACTION_APPLY_THEME -> {
                // A missing preview becomes an empty string, and a missing method becomes "free",
                // so ThemeAppliedEvent never gets nulls.
                val preview = intent.getStringExtra("preview")
                val method = intent.getStringExtra("method") ?: "free"
                onThemeApplied(ThemeAppliedEvent(method, preview ?: ""))
            }
            action == RestartEvent.TUTORIAL -> {
                try {
                    // A non-numeric extraValues throws inside the try and leaves click unchanged.
                    // A missing extra sets click to 0. Either way the tutorial resumes at the
                    // text-appearance step.
                    val value = intent.getStringExtra("extraValues")
                    click = value?.toInt() ?: 0
                } catch (e: Exception) {
                }

                continueTutorial(false)
            }
            // Each push flag maps to one screen. The "push3" and "push7" tags only label the
            // source for displayThemes analytics.
            flag == FcmPayload.ACTION_UNLOCK -> goUnlock()
            flag == FcmPayload.ACTION_THEMES -> displayThemes("push3")
            flag == FcmPayload.ACTION_NEW_THEME2_HOT_FIX -> displayThemes("push7")
            flag == FcmPayload.ACTION_MEMORY -> displayWidget(54)
            flag == FcmPayload.ACTION_APPLY_THEME -> {
                // The free-theme offer from a push needs a non-zero themeId. The id itself is not
                // passed on, and the "push" source bypasses the per-window check in
                // tryDisplayFreeTheme.
                if(themeId != 0)
                    tryDisplayFreeTheme("push")
            }
            else -> {
                // For VIP users, a plain launch shows nothing extra.
                if(!isVIP)
                    tryDisplayFreeTheme("home")
            }
        }
    }

    /**
     * Set on every checkFlags call to record whether the last intent carried a flag or an action.
     */
    private var hasFlag: Boolean = false
    /**
     * Set by rateUs before the store page opens, and consumed by the next onResume.
     */
    private var goingToRateUs = false
    private var retry = false

    /**
     * Offers the daily free theme at most once per remote-configured window, counted from the
     * first push time. Example: a 24 h gap gives 86400000 ms; a first push 50 h ago gives repeat
     * 2, so the gate key is "display_free_theme2". A missing push time gives -1, which blocks
     * every source except "push".
     */
    private fun tryDisplayFreeTheme(from: String){

        // This local RemoteConfig shadows the activity's remoteConfig field inside this method.
        val remoteConfig = RemoteConfig()
        val gap = remoteConfig.getInt(RemoteConfig.ALARM_GAP_HOUR) * 3600000L
        val firstPushTime = bPref.receivePushTime
        val repeat = if (firstPushTime == 0L) -1 else ((System.currentTimeMillis() - firstPushTime)/ gap).toInt()
        log("tryDisplayFreeTheme -> $repeat")
        // `&&` binds tighter than `||`, so "push" shows the dialog unconditionally. Every other
        // source needs repeat >= 0 and a first use of that window's key.
        if(from == "push" || repeat >= 0 && configurations.isFirstTimeUsing("display_free_theme$repeat")){
            ApplyDailyFreeThemeDialog(this, from).show()
        }
    }

    /**
     * Kept in a field so onDestroy can end the helper. Each redeem call replaces any helper from
     * an earlier call.
     */
    private var redeemPremiumHelper: RedeemPremiumHelper? = null
    override fun redeem(code: String) {
        redeemPremiumHelper = RedeemPremiumHelper(this)
        redeemPremiumHelper!!.redeem(code)
    }

    lateinit var ubAnalysis: UserBehaviorAnalysis
    override fun onDestroy() {
        super.onDestroy()

        redeemPremiumHelper?.end()
    }

    /**
     * Converts a widget type number into a script with an empty second argument and runs it in the
     * remote activity. Nothing happens when the remote activity cannot execute scripts.
     */
    private fun displayWidget(type: Int) {
        if(mRemoteActivity is IScriptExecutor) {
            log("executing...$type")
            (mRemoteActivity as IScriptExecutor).execute(ScriptConvertor.getScript(type, ""))
        }
    }

    private fun goUnlock() {
        // Set before the dialog opens. The goPremium callback is where this flag is cleared again.
        shouldBlockAdOnResume = true
        // The block passed to doShow records the free widget unlock in preferences and then posts
        // WidgetUnlockEvent.
        WatchAdToUnlockDialogYouKnowWhatThisClassIsReallyNotUsedSoDontLookAtIt(this, "unlock").doShow {
            bPref.setUnlockWidget4Free()
            EventBus.getDefault().post(WidgetUnlockEvent())
        }
    }

    /**
     * Reports failure right away. It never touches parent and never calls onSucceed or onClicked.
     */
    override fun displayCampaign(parent: ViewGroup, key: String, from: String, type: Int, onSucceed: () -> Unit, onFailed: () -> Unit, onClicked: () -> Unit) {
        onFailed()
    }

    /**
     * Lists the activities that answer the "com.ss.aris.start" action in the default category. The
     * result can be empty.
     */
    private fun getAllThemes(): MutableList<ResolveInfo>? {
        val startIntent = Intent("com.ss.aris.start")
        startIntent.addCategory(Intent.CATEGORY_DEFAULT)
        return packageManager.queryIntentActivities(startIntent, 0)
    }

    /**
     * VIP premium is checked before plain premium, so a user with both flags gets the simple
     * welcome-back dialog.
     */
    private fun displayWelcomeBackDialog(user: UserInfo) {
        when {
            user.isVIPPremium -> displayWelcomeBack(R.string.welcome_back_vip)
            user.isPremium -> displayWelcomeBackPremium(user, R.string.promotion_go_premium_msg_discount)
            else -> displayWelcomeBackPremium(user, R.string.welcome_back_nill)
        }
    }

    private fun displayWelcomeBack(content: Int) {
        val d = Dialog(this, R.style.MGDialog)
        d.setContentView(R.layout.dialog_welcome_back)
        d.show()
        d.findViewById<TextView>(R.id.purchase_msg_promotion).setText(content)
        d.findViewById<View>(R.id.btn_dismiss).setOnClickListener { d.dismiss() }
    }

    /**
     * The user argument is not read. Only the message resource changes what the login screen
     * shows.
     */
    private fun displayWelcomeBackPremium(user: UserInfo, content: Int) {
        LoginActivity.start(this, R.string.login_to_access_your_premiumship, content)
    }

    /**
     * Skips the fetch while fewer minutes than the remote gap have passed since the last check.
     * Example: a check 20 minutes ago with a gap of 30 returns early. The check time is only
     * updated in the success callback, so a failed query is retried on the next resume.
     */
    private fun preloadThemes() {
        val time = bPref.lastThemesCheckTime

        val min = (System.currentTimeMillis() - time)/(1000 * 60)

        val gap = remoteConfig.getInt(RemoteConfig.CHECK_THEMES_TIME_MIN)
        log("preload: $min, $gap")

        if(min < gap){
            log("do not preload themes")
            return
        }

        val currentTimeMillis = System.currentTimeMillis()

        // The newest locally stored theme sets the lower bound for the server query. With no local
        // themes, the bound is Date(0), so every theme on the server is fetched.
        val themes = Select().from(Theme2::class.java).where("lastUpdateTime < ?", currentTimeMillis).orderBy("lastUpdateTime DESC").execute<Theme2>()
        val latest = if(themes.isEmpty()) 0L else themes[0].updateTime
        val updatedTime = Date(latest)

        log("preload themes: ${updatedTime}")

        ThemeLoadHelper.report(this, "home")

        // The server query asks for themes updated after the local bound, newest first, so the
        // first returned object is the most recent one.
        SaasFactory.getThemes(this)
                .greaterThan("updatedAt", updatedTime)
                .orderByDescending("updatedAt")
                .find(object : IFoundCallback {
                    // The failure callback records nothing, so neither the check time nor the
                    // new-theme state changes.
                    override fun onFailed(msg: String?) {

                    }

                    override fun found(list: MutableList<ISObject>?) {
                        // The check time is updated before the list is inspected, so an empty
                        // result still resets the rate limit.
                        bPref.updateLastThemesCheckTime()
                        if (list != null && !list.isEmpty()) {
                            log("found ${list.size}")

                            var sId = ""
                            var firstTheme: Theme2? = null

                            // firstTheme is the first object returned, even if it turns out
                            // invalid. Only valid themes are saved and added to sId, each followed
                            // by ';'. Example: valid ids a and b give "a;b;".
                            for(obj in list) {
                                val theme = Theme2(obj)
                                log("found: ${theme.sId}")
                                if(firstTheme == null) firstTheme = theme
                                if (theme.isValid) {
                                    theme.save()
                                    sId += "${theme.sId};"
                                }
                            }

                            log("has new themes")

                            // New ids are only recorded when the local query found at least one
                            // theme, so the first full download is not marked as new.
                            if (themes.size != 0) {
                                configurations.addNewThemes(sId)
                            }
                            // The most recent server theme drives both the stored preview URL and
                            // the HasNewThemeEvent, whatever its validity.
                            if (firstTheme != null) {
                                configurations.setHasNewThemes(firstTheme.previewUrl)
                                EventBus.getDefault().post(HasNewThemeEvent(firstTheme.serverId, firstTheme.previewUrl))
                            }
                        } else {
                            log("found zero")
                        }
                    }
                })
    }

    private fun handleDecryption(raw: String){
        val path = raw.replace("encrypted=", "")

        val decrypted = MarketingHelper.decrypt(path)
        log("referrer decryption -> $decrypted")
        val pri = PRI.parse(decrypted)
        if(pri != null){
            // This origin string is later sent with each purchase record in updatePurchaseRecord.
            bPref.setOriginal("pipe://id=" + pri.id)
        } else {
            bPref.setOriginal("pipe://NULL")
        }
        if(mRemoteActivity is IScriptExecutor) {
            log("executing...")
            (mRemoteActivity as IScriptExecutor).execute(decrypted)
        }
    }

    /**
     * Reacts only to an event that reports no VIP while reporting a subscription, and tells the
     * user the premium status was cancelled.
     */
    @Subscribe
    fun onPremiumChanged(event: PremiumChangeEvent){
        if(!event.isVIP && event.isSub){
            val dialog = Dialog(this, R.style.MGDialog)
            dialog.setContentView(R.layout.dialog_vip_cancelled)
            dialog.show()

            dialog.findViewById<View>(R.id.btn_contact_support).setOnClickListener {
                WebsiteUtil.sendEmail(this@Home,"support@mail.example","Premium has been cancelled", "")
                dialog.dismiss()
            }

            // The dismiss listener that reapplies the saved theme is attached only when the remote
            // flag is on. Otherwise closing the dialog changes nothing.
            if(remoteConfig.getBoolean(RemoteConfig.RESTORE_THEME_VIP_CANCELLED)){
                dialog.setOnDismissListener {
                    ApplyThemeHelper.applyTheme(this, configurations.restoredTheme, "")
                }
            }
        }
    }

    /**
     * Builds one "Purchases" record and saves it asynchronously. A null user id is stored as an
     * empty string. `then` receives true or false from the save callback, and it defaults to a
     * no-op.
     */
    private fun updatePurchaseRecord(item: PurchaseItem, states: Int, user: UserInfo, then: (Boolean) -> Unit = {}) {
        val obj = LeanCloudObject()
        obj.setName("Purchases")
        obj.put("uId", user.id ?: "")
        obj.put("sku", item.skuId)
        obj.put("price", item.price)
        obj.put("states", states)
        obj.put("version", Methods.getVersionName())
        obj.put("packageName", packageName)
        obj.put("orderId", item.orderId)
        obj.put("original", bPref.original ?: "")
        log("update purchase: ${user.id}, ${item.skuId}")
        obj.save(object : ISucceedCallback {
            override fun onSucceed(key: String?) {
                then(true)
            }

            override fun onFail(msg: String?) {
                then(false)
            }
        })
    }

    /**
     * Single in-app purchases skip everything here. Any other SKU shows a progress dialog and
     * marks the user's "Users" record as VIP. A failed save retries recursively with retry + 1.
     * Calls with retry 0 through 5 each attempt a save, so there are at most six attempts before
     * the error alert.
     */
    private fun updateVIPStates(item: PurchaseItem, user: UserInfo, retry: Int = 0) {
        val pDialog = if (item.skuId != BillingConstants.INAPP_SINGLE)
            ProgressDialog.show(this, getString(R.string.loading), getString(R.string.writing_purchase_information))
        else null
        if (item.skuId != BillingConstants.INAPP_SINGLE) {
            val obj = LeanCloudObject()
            obj.setName("Users")
            obj.setObjectId(user.id)
            obj.put("isVIP", true)
            obj.save(object : ISucceedCallback {
                override fun onFail(msg: String?) {
                    log("update purchase failed")
                    pDialog?.dismiss()
                    // maxRetryReached also shows the error alert when it returns true, so the
                    // final failure needs no handling here.
                    if (!maxRetryReached(user.packageName, retry)) {
                        updateVIPStates(item, user, retry + 1)
                        // The toast comes after the next attempt has already opened its own
                        // progress dialog. It shows the number of the attempt that just failed.
                        Toast.makeText(this@Home, getString(R.string.retry_on_failure_to_write_purchase_info, retry), Toast.LENGTH_LONG).show()
                    }
                }

                override fun onSucceed(key: String?) {
                    pDialog?.dismiss()
                    displayVIPDialog(user.packageName)
                }
            })
        }
    }

    /**
     * The optional button opens the store with this app's packageName. store() uses pluginPkg
     * instead.
     */
    private fun displayVIPDialog(name: String) {
        PurchaseAnalystics.log(this, name, "displayVIPDialog")
        val dialog = Dialog(this, R.style.MGDialog)
        dialog.setContentView(R.layout.dialog_became_vip)
        dialog.show()
        dialog.findViewById<View>(R.id.btn_more)?.setOnClickListener {
            ThemeStore2Fragment.start(this, packageName)
            dialog.dismiss()
        }
    }

    /**
     * Returns true once retry reaches MAX_RETRY, and as a side effect shows an alert that offers a
     * support email. Example: with MAX_RETRY 5, retry 4 returns false and retry 5 returns true.
     */
    private fun maxRetryReached(name: String, retry: Int): Boolean {
        if (retry >= MAX_RETRY) {
            PurchaseAnalystics.log(this, name, "purchaseVIPMaxRetry")
            AlertDialog.Builder(this, R.style.Base_Theme_AppCompat_Dialog)
                    .setTitle(R.string.failed)
                    .setMessage(R.string.failed_to_write_purchase_info)
                    .setPositiveButton(R.string.send_email) { d, _ ->
                        val intent = Intent(Intent.ACTION_SENDTO)
                        intent.type = "text/plain"
                        intent.putExtra(Intent.EXTRA_TEXT, "")
                        intent.putExtra(Intent.EXTRA_TITLE, "Aris Premium Error in purchasing VIP")
                        intent.data = Uri.parse("mailto:support@mail.example")
                        intent.putExtra(Intent.EXTRA_SUBJECT, "")
                        startActivity(Intent.createChooser(intent, getString(R.string.send_email)))
                        d.dismiss()
                    }
                    .show()
            return true
        }
        return false
    }

    /**
     * The safe cast drops the push silently when the remote activity cannot show notifications.
     * Tapping the notification opens FirebaseMessageHandleActivity with the original payload.
     */
    @Subscribe
    fun onPushNotificationEvent(event: PushNotificationEvent) {
        (mRemoteActivity as? IPushNotification)?.displayNotification(event.payload.title, event.payload.body,
                event.payload.link, event.payload.action, event.image) {
            startActivity(FirebaseMessageHandleActivity.getIntent(this, event.payload))
        }
    }

    /**
     * Contact pipe loading and disabling reach only remote activities that implement IContact.
     */
    @Subscribe
    fun onEnableContactEvent(event: EnableContactEvent) {
        if (mRemoteActivity is IContact)
            (mRemoteActivity as IContact).loadContactPipe()
    }

    @Subscribe
    fun onDisableContactEvent(event: DisableContactEvent) {
        if (mRemoteActivity is IContact)
            (mRemoteActivity as IContact).disableContactPipe()
    }

    @Subscribe
    fun onUserLoginRequestEvent(event: LoginRequestEvent) {
        LoginActivity.start(this)
    }

    @Subscribe
    fun onWallpaperSelected(event: WallpaperSelectedEvent) {
        setWallpaper(event.value)
    }

    /**
     * The remote launcher is reset only when it is a BaseBerrisLauncher, but the restart happens
     * in every case.
     */
    @Subscribe
    fun onResetEvent(event: ResetEvent) {
        if (mRemoteActivity is BaseBerrisLauncher)
            (mRemoteActivity as BaseBerrisLauncher).reset()
        restart()
    }

    /**
     * An ITextureAris remote takes the per-type setter. BASE colors go through ITexture instead,
     * which requires such a remote to also implement ITexture, because the cast throws otherwise.
     */
    @Subscribe
    fun onTextColorSet(event: TextColorSetEvent) {
        if (mRemoteActivity is ITextureAris) {
            if (event.type == ITextureAris.ColorType.BASE)
                (mRemoteActivity as ITexture).setTextColor(event.value)
            else
                (mRemoteActivity as ITextureAris).setTextColor(event.type, event.value)
        } else if (mRemoteActivity is ITexture) {
            (mRemoteActivity as ITexture).setTextColor(event.value)
        }
    }

    /**
     * This handler and the keyboard, symbol and text-size handlers below share one pattern:
     * forward when the remote implements the interface, and do nothing otherwise.
     */
    @Subscribe
    fun onFeedStyleChangeEvent(event: FeedStyleChangeEvent) {
        if (mRemoteActivity is INotification)
            (mRemoteActivity as INotification).onNotificationStyleChanged(event.style)
    }

    @Subscribe
    fun onInputMethodChangeEvent(event: InputmethodChangeEvent) {
        // Only IKeyboardV26 remotes accept an input-method switch. configKeyboard relies on this
        // event to push a newly stored keyboard style.
        if (mRemoteActivity is IKeyboardV26)
            (mRemoteActivity as IKeyboardV26).setInputMethod(event.method)
    }

    @Subscribe
    fun onKeyboardBackgroundColorSet(event: KeyboardBackgroundColorSetEvent) {
        if (mRemoteActivity is IKeyboard)
            (mRemoteActivity as IKeyboard).setKeyboardBackground(event.value)
    }

    @Subscribe
    fun onKeyboardTextColorSet(event: KeyboardTextColorSetEvent) {
        if (mRemoteActivity is IKeyboard)
            (mRemoteActivity as IKeyboard).setKeyboardTextColor(event.value)
    }

    /**
     * Button colors need IKeyboardV24, while the other keyboard setters only need IKeyboard.
     */
    @Subscribe
    fun onKeyboardButtonColorSet(event: KeyboardButtonColorSetEvent) {
        if (mRemoteActivity is IKeyboardV24)
            (mRemoteActivity as IKeyboardV24).setKeyboardButtonColor(event.value)
    }

    @Subscribe
    fun onKeyboardStyleSet(event: KeyboardStyleSetEvent) {
        if (mRemoteActivity is IKeyboard)
            (mRemoteActivity as IKeyboard).setKeyboardStyle(event.value)
    }

    @Subscribe
    fun onKeyboardSoundEffectEnabled(event: KeyboardSoundEffectEnableEvent) {
        if (mRemoteActivity is IKeyboard)
            (mRemoteActivity as IKeyboard).setKeyboardSoundEffectEnabled(event.enabled)
    }

    @Subscribe
    fun onKeyboardHeightSet(event: KeyboardHeightSetEvent) {
        if (mRemoteActivity is IKeyboard)
            (mRemoteActivity as IKeyboard).setKeyboardHeight(event.value)
    }

    @Subscribe
    fun onKeyboardVibrationSet(event: KeyboardVibrationSetEvent) {
        if (mRemoteActivity is IKeyboard)
            (mRemoteActivity as IKeyboard).setKeyboardVibrate(event.value)
    }

    @Subscribe
    fun onDisplaySymbolChange(event: DisplaySymbolChangeEvent) {
        if (mRemoteActivity is IKeyboard)
            (mRemoteActivity as IKeyboard).displaySymbols(event.value)
    }

    @Subscribe
    fun onTextSizeChange(event: TextSizeChangeEvent) {
        if (mRemoteActivity is ITextureSize)
            (mRemoteActivity as ITextureSize).setTextSize(event.size)
    }

    /**
     * A view that is not a RecyclerView returns without ever calling `then`.
     */
    override fun displayThemes(from: String, view: View, then: (Boolean) -> Unit){
        if(view !is RecyclerView)
            return
        CampaignHelper(this, bPref, null).displayThemes(this.billingManager, view, from, false, then)
    }

    /**
     * Reuses the campaign card layout as a theme picker: the banner is hidden and the list is
     * shown. Picking a theme dismisses the dialog without an ad. The cancel button and a
     * back-press cancel each lead to one resume ad. The "more themes" button opens the store and
     * leaves the dialog open.
     */
    override fun displayThemes(from: String){
        EarnPointsAnalystics.log(this, "${from}_display")

        val dialog = Dialog(this, R.style.MGDialog)
        dialog.setContentView(R.layout.dialog_campaign_card)
        dialog.show()

        dialog.findViewById<TextView>(R.id.promotion_title).setText(R.string.apply_theme)
        dialog.findViewById<TextView>(R.id.promotion_content).setText(R.string.choose_fav_theme)

        dialog.findViewById<View>(R.id.promotion_banner).visibility = View.GONE
        val rv = dialog.findViewById<RecyclerView>(R.id.recyclerView)
        rv.visibility = View.VISIBLE


        // The callback passed to CampaignHelper only dismisses the dialog. dismiss() does not fire
        // the cancel listener, so no ad follows a selection.
        CampaignHelper(this, bPref, null)
                .displayThemes(billingManager, rv, from, false) { dialog.dismiss() }

        //cta
        val cta = dialog.findViewById<TextView>(R.id.promotion_cta)
        cta.setText(R.string.more_themes)
        cta.setOnClickListener {
            ThemeStore2Fragment.start(this, packageName)
        }
        //cancel
        val cancel = dialog.findViewById<TextView>(R.id.btn_cancel)
        cancel.setText(R.string.cancel)
        cancel.setOnClickListener {
            dialog.dismiss()
            log("displayAd9")
            displayAd(AdType.RESUME_ON_ARIS_PAGE)
        }

        dialog.setOnCancelListener {
            log("displayAd10")
            displayAd(AdType.RESUME_ON_ARIS_PAGE)
        }
    }

    /**
     * Opens the store page and sets goingToRateUs, so the next onResume grants premium through
     * becomePremiumByRatingUs. The resume ad callback then reports true to the caller.
     */
    private fun rateUs(then: (Boolean) -> Unit) {
        report("rateUsStart")
        log("rateUs")
        report("rateUsWeb")
        goingToRateUs = true
        WebsiteUtil.start(this, FlavorHelper.getAPKUrl(this, packageName))
        showAdOnResume(AdType.AD_RATE_US) {
            report("rateUsComplete2")
            then(true)
        }
    }

    /**
     * If the free-premium offer is enabled and has been shown fewer times than the remote cap,
     * that dialog replaces the ad flow and `then` gets NONE. Otherwise the watch-ad dialog runs,
     * and its status reaches `then` either directly or after a go-premium ad.
     */
    override fun watchAdToUnlock(from: String, preview: String, interstitial: Boolean, then: (IConfigBridge.Status) -> Unit) {
        if (remoteConfig.getBoolean(RemoteConfig.GO_PREMIUM_FREE_ENABLED)
                && configurations.getDisplayedTime("free_premium") < remoteConfig.getInt(RemoteConfig.GO_PREMIUM_FREE_COUNT)) {
            GoPremiumFreeDialog(this, from).show()
            then(IConfigBridge.Status.NONE)
            return
        }
        WatchAdToApplyDialog(this, from, preview, interstitial, mInterstitialAd).doShow {
            log("watchAdToUnlock then $it")
            // AD_DISABLED is always passed straight through. The other statuses are passed on
            // after an extra ad when either per-source remote key allows it, and the ad's own
            // result is ignored.
            if(it == IConfigBridge.Status.AD_DISABLED){
                then(it)
            } else if(remoteConfig.getBoolean(RemoteConfig.GET_REWARD_ON_ADS_DISPLAYED + "_" + from)){
                log("GET_REWARD_ON_ADS_DISPLAYED == true")
                displayAd(AdType.GO_PREMIUM_DIALOG) { _ -> then(it) }
            } else if(remoteConfig.getBoolean(this, RemoteConfig.WATCH_AD_SHOW_AD_ON_DISMISS + from, true)){
                log("WATCH_AD_SHOW_AD_ON_DISMISS == true")
                displayAd(AdType.GO_PREMIUM_DIALOG) { _ -> then(it) }
            }else {
                then(it)
            }
        }
    }

    override fun applyForFree(from: String, preview: String, then: (IConfigBridge.Status) -> Unit) {
        ApplyForFreeDialog(this, from, preview).show { then(it) }
    }

    /**
     * GO_EARN_POINTS is held back in onResumeHold until the user returns to this activity. Every
     * other dismiss result reaches the caller as NONE.
     */
    override fun showFreeMethodDialog(name: String, then: (IConfigBridge.Status) -> Unit) {
        UnlockWidget4FreeDialog(this, name, UnlockWidget4FreeDialog.METHOD_EARN_POINTS).setOnDismissCallback {
            if (it == IConfigBridge.Status.GO_EARN_POINTS) {
                // wait until the user comes back from earning points
                onResumeHold = { then(it) }
            } else
                then(IConfigBridge.Status.NONE)
        }.show()
    }

    /**
     * In direct mode the store page opens immediately. Otherwise a prompt decides first. The OK
     * button clears the dismiss listener before dismissing, so `then(false)` is skipped and only
     * rateUs reports. Dismissing in any other way reports false.
     */
    override fun rateUs(direct: Boolean, then: (Boolean) -> Unit) {
        if(direct){
            report("rateUsForPremium")
            rateUs(then)
        }else{
            val d = Dialog(this, R.style.MGDialog)
            d.setContentView(R.layout.dialog_rate_to)
            d.show()

            d.findViewById<View>(R.id.btn_ok).setOnClickListener {
                d.setOnDismissListener {  }
                d.dismiss()
                rateUs(then)
            }
            d.findViewById<View>(R.id.btn_dismiss).setOnClickListener { d.dismiss() }
            d.setOnDismissListener {
                then(false)
            }
        }
    }

    /**
     * Offers four predefined keyboard styles in a two-column grid. Tapping one stores it through
     * configKeyboard and closes the dialog. The configure button opens the keyboard section of the
     * configuration screen and leaves the dialog open.
     */
    override fun selectKeyboardStyle() {
        Analystics.report(this, "select_keyboard")
        val list = listOf(
                KeyboardStyle(R.drawable.keyboard_blue, -3881788, 0, -870558209, 5, true, 0),
                KeyboardStyle(R.drawable.keyboard_green, -11287530, 0, -195903211, 2, true, 0),
                KeyboardStyle(R.drawable.keyboard_red, -9737365, 0, -188678144, 0, true, 0),
                KeyboardStyle(R.drawable.keyboard_yellow, -883862500, 0, -188632533, 3, true, 0)
        )
        //dialog
        val d = Dialog(this, R.style.MGDialog)
        d.setContentView(R.layout.dialog_select_keyboards)
        d.show()

        //recyclerView
        val rv = d.findViewById<RecyclerView>(R.id.recyclerView)
        rv.layoutManager = GridLayoutManager(this, 2)
        val selectKeyboardStyleAdapter = object : BaseQuickAdapter<KeyboardStyle, BaseViewHolder>(R.layout.layout_keyboard_style, list) {
            override fun convert(helper: BaseViewHolder, item: KeyboardStyle) {
                (helper.itemView as? ImageView)?.setImageResource(item.drawable)
            }
        }
        rv.addItemDecoration(object : RecyclerView.ItemDecoration() {
            // The spacing is computed once per decoration. Each item gets the full spacing on top
            // and half on each side, so neighbouring items end up a full spacing apart. Example: 6
            // dp at density 2 gives 12 px on top and 6 px per side.
            val spacing = DisplayUtil.dip2px(this@Home, 6f).toFloat()
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                outRect.top = spacing.toInt()
                outRect.left = (spacing / 2).toInt()
                outRect.right = (spacing / 2).toInt()
            }
        })
        rv.adapter = selectKeyboardStyleAdapter
        rv.addOnItemTouchListener(object : OnItemClickListener() {
            override fun onSimpleItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                // If getItem returns null, nothing is stored, but the dialog still closes.
                selectKeyboardStyleAdapter.getItem(position)?.let { configKeyboard(it) }
                d.dismiss()
            }
        })

        //btn
        d.findViewById<View>(R.id.btn_config_keyboard).setOnClickListener {
            ConfigurationFragment.start(this, ConfigUtils().getBundle(this, mRemoteActivity!!, pluginPkg ?: ""), ConfigurationFragment.CONFIG_KEYBOARD)
        }
    }

    /**
     * Stores all six style fields before posting InputmethodChangeEvent(0). That event is
     * forwarded only to IKeyboardV26 remotes, and no per-field keyboard events are posted here.
     */
    internal fun configKeyboard(style: KeyboardStyle){
        configurations.setDisplaySymbols(style.displaySymbols)
        configurations.setKeyboardStyle(style.keyboardStyle)
        configurations.setKeyboardTextColor(style.keyboardTextColor)
        configurations.setKeyboardBackground(style.keyboardBackground)
        configurations.setKeyboardLayout(style.height)
        configurations.setKeyboardButtonColor(style.keyboardButtonColor)

        EventBus.getDefault().post(InputmethodChangeEvent(0))
    }

    /**
     * The template currently previewed. Null means nothing has been previewed since the color
     * dialog opened, which suppresses the apply prompt on dismiss.
     */
    private var colorTemplate: ConfigTemplate? = null
    /**
     * Sums the click counts reported by each tutorial step. A tutorial resume intent can also set
     * it directly.
     */
    var click: Int = 0

    /**
     * The stored keyboard style is read up front because previewColor and selectColor treat style
     * 3 differently. colorTemplate is cleared so that a dismiss without any preview asks nothing.
     * If show() throws, the method returns before any listener is wired.
     */
    override fun selectColorTemplate(from: String) {
        Analystics.report(this, "CT_${from}_show")

        keyboardStyle = configurations.getKeyboardStyle(KeyboardTheme().keyboardStyle)
        colorTemplate = null
        val d = Dialog(this, R.style.MGDialog_Translucent)
        d.setContentView(R.layout.dialog_select_color_template)
        try {
            d.show()
        } catch (e: Exception) {
            return
        }
        //color rv
        val rv = d.findViewById<RecyclerView>(R.id.colorRecyclerView)
        rv.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        val list = ColorTemplateFactory.getTemplates()
        rv.adapter = object : BaseQuickAdapter<ConfigTemplate, BaseViewHolder>(R.layout.layout_item_color, list) {
            override fun convert(helper: BaseViewHolder, item: ConfigTemplate) {
                helper.itemView.setBackgroundColor(item.theme)
            }
        }
        rv.addOnItemTouchListener(object : OnItemClickListener() {
            override fun onSimpleItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                Analystics.report(this@Home, "CT_${from}_prv_rv")
                previewColor(list[position])
            }
        })
        //colorPicker
        val cp = d.findViewById<ColorPickerView>(R.id.colorPicker)
        // A picked color fills all four template slots, so the keyboard, base, theme and result
        // colors all become that one color.
        cp.addOnColorChangedListener { selectedColor ->
            Analystics.report(this@Home, "CT_${from}_prv_picker")
            previewColor(ConfigTemplate(selectedColor, selectedColor, selectedColor, selectedColor))
        }
        //done
        d.findViewById<View>(R.id.btn_done).setOnClickListener {
            d.setOnDismissListener {  }
            Analystics.report(this@Home, "CT_${from}_select")
            selectColor()
            d.dismiss()
        }
        //dismiss
        d.setOnDismissListener {
            if (colorTemplate != null) {
                Analystics.report(this@Home, "CT_${from}_dismiss0")
                AlertDialog.Builder(this@Home, R.style.Theme_AppCompat_Dialog_Alert)
                        .setTitle(R.string.apply_color)
                        .setMessage(R.string.apply_color_content)
                        .setPositiveButton(R.string.yes) { _, _ -> selectColor() }
                        .setNegativeButton(R.string.no) { _, _ ->
                            log("displayAd11")
                            displayAd(AdType.APPLY_THEME)
                            restoreColor()
                        }
                        .setOnCancelListener {
                            log("displayAd12")
                            displayAd(AdType.APPLY_THEME)
                            restoreColor()
                        }
                        .show()
            } else {
                Analystics.report(this@Home, "CT_${from}_dismiss1")
            }
        }
    }

    /**
     * Keyboard style read when the color dialog opens. A value of 3 switches the preview and save
     * to white key text.
     */
    private var keyboardStyle = 0
    /**
     * Posts events only. Nothing is stored until selectColor. For style 3, button color comes from
     * the template and key text is white.
     */
    private fun previewColor(template: ConfigTemplate) {
        colorTemplate = template
        if (keyboardStyle == 3) {
            EventBus.getDefault().post(KeyboardButtonColorSetEvent(template.keyboard))
            EventBus.getDefault().post(KeyboardTextColorSetEvent(Color.WHITE))
        } else {
            EventBus.getDefault().post(KeyboardTextColorSetEvent(template.keyboard))
            EventBus.getDefault().post(KeyboardButtonColorSetEvent(template.keyboard))
        }
        // These three events reach onTextColorSet, where BASE goes through ITexture and THEME and
        // PIPE go through ITextureAris.
        EventBus.getDefault().post(TextColorSetEvent(ITextureAris.ColorType.BASE, template.text))
        EventBus.getDefault().post(TextColorSetEvent(ITextureAris.ColorType.THEME, template.theme))
        EventBus.getDefault().post(TextColorSetEvent(ITextureAris.ColorType.PIPE, template.result))
    }

    /**
     * Reposts the stored colors to undo a preview. Each one falls back to KeyboardTheme,
     * ConfigUtils or SingleTheme defaults when nothing is stored.
     */
    private fun restoreColor() {
        val theme = KeyboardTheme()
        EventBus.getDefault().post(KeyboardButtonColorSetEvent(configurations.getKeyboardButtonColor(theme.keyboardButtonColor)))
        EventBus.getDefault().post(KeyboardTextColorSetEvent(configurations.getKeyboardTextColor(ConfigUtils.DEFAULT_KEYBOARD_TEXT_COLOR)))
        EventBus.getDefault().post(TextColorSetEvent(ITextureAris.ColorType.BASE, configurations.getTextColor(ITextureAris.ColorType.BASE, this.theme.colorBase)))
        EventBus.getDefault().post(TextColorSetEvent(ITextureAris.ColorType.THEME, configurations.getTextColor(ITextureAris.ColorType.THEME, this.theme.colorTheme)))
        EventBus.getDefault().post(TextColorSetEvent(ITextureAris.ColorType.PIPE, configurations.getTextColor(ITextureAris.ColorType.PIPE, this.theme.colorPipe)))
    }

    /**
     * Stores the previewed template with the same style-3 mapping previewColor used, after
     * starting an ad. It does nothing when no template was previewed. colorTemplate is not cleared
     * here; selectColorTemplate resets it on the next open.
     */
    private fun selectColor() {
        if (colorTemplate != null) {
            log("displayAd13")
            displayAd(AdType.APPLY_THEME)
            if (keyboardStyle == 3) {
                configurations.setKeyboardButtonColor(colorTemplate!!.keyboard)
                configurations.setKeyboardTextColor(Color.WHITE)
            } else {
                configurations.setKeyboardButtonColor(colorTemplate!!.keyboard)
                configurations.setKeyboardTextColor(colorTemplate!!.keyboard)
            }
            configurations.setTextColor(ITextureAris.ColorType.BASE, colorTemplate!!.text)
            configurations.setTextColor(ITextureAris.ColorType.THEME, colorTemplate!!.theme)
            configurations.setTextColor(ITextureAris.ColorType.PIPE, colorTemplate!!.result)
        }
    }

    /**
     * The dialog cannot be cancelled, so the user has to answer. "Yes" starts the first step and
     * reports true right away, before the tutorial ends.
     */
    override fun startTutorial(then: (Boolean) -> Unit) {
        TutorialLog.log(this, "show")
        //start tutorial
        val dialog = Dialog(this, R.style.MGDialog)
        dialog.setContentView(R.layout.dialog_tutorial_start)
        dialog.setCancelable(false)
        dialog.show()

        //yes
        dialog.findViewById<View>(R.id.btn_yes).setOnClickListener {
            dialog.dismiss()
            TutorialLog.log(this, "start1")
            doStartTutorial()
            then(true)
        }
        //no
        dialog.findViewById<View>(R.id.btn_no).setOnClickListener {
            dialog.dismiss()
            then(false)
        }
    }

    /**
     * Chains the steps through callbacks: widgets, then console, then continueTutorial, which runs
     * text appearance and then results. Each step adds its click count to click.
     */
    private fun doStartTutorial(){
        TutorialSelectWidgetsDialog(this, true, mInterstitialAd).show(false
        ) { applied, _, widgetClick ->
            TutorialLog.log(this, "apply_widget_" + applied)
            click += widgetClick
            log("click: $click")
            TutorialSelectConsoleDialog(this, true, mInterstitialAd).show(false
            ) { _, _, consoleClick ->
                click += consoleClick
                continueTutorial(false)
            }
        }
    }

    /**
     * skipAll only reaches the text-appearance step. The results step gets its flag from that
     * step's outcome instead.
     */
    internal fun continueTutorial(skipAll: Boolean) {
        TutorialTextAppearanceDialog(this, true, mInterstitialAd).show(skipAll
        ) { applied, _, textClick ->
            TutorialLog.log(this, "apply_typeface_" + applied)
            click += textClick
            log("click: $click")

            // Results are shown with the inverse of the text step's apply result.
            TutorialResultsViewDialog(this, true, mInterstitialAd).show(!applied
            ) { _, _, resultsClick ->
                click += resultsClick
                onTutorialFinished()
            }
        }
    }

    /**
     * The remote SELECT_PLUGINS_VERSION picks the dialog, and unknown values fall back to V1. Only
     * V2 and V3 receive the select callback. V2 also gets a go-premium action tagged
     * "selectWidget".
     */
    override fun selectPlugins(slot: Int, pos: Int, select: (Int, Boolean) -> Unit) {
        when (remoteConfig.getInt(RemoteConfig.SELECT_PLUGINS_VERSION)) {
            1 -> SelectPluginV1Dialog(slot, this).show()
            2 -> SelectPluginV2Dialog(pos, this, mInterstitialAd)
                    .show(select, {goPremium(false, "selectWidget")})
            3 -> SelectPluginV3Dialog(slot, pos, this, billingManager).show(select)
            else -> SelectPluginV1Dialog(slot, this).show()
        }
    }

    /**
     * Unless DISABLE_LOGIN_GO_VIP is set, the theme id from resources is applied and the resulting
     * ids are recorded as applied.
     */
    @Subscribe
    fun onPurchaseUnlockWidgets(event: PurchaseUnlockWidgets){
        if(!remoteConfig.getBoolean(RemoteConfig.DISABLE_LOGIN_GO_VIP)){
            ApplyThemeHelper.updateAppliedThemeIds(this, configurations.applyTheme(resources.getInteger(R.integer.theme_id)))
        }
    }

    /**
     * Pro builds get the theme picker. Otherwise a remote flag chooses between the V2 widget
     * dialog with a no-op result and the V1 console dialog.
     */
    override fun selectConsole() {
        if (Methods.isPro()) {
            displayThemes("pro_console")
        } else if (remoteConfig.getBoolean(RemoteConfig.SELECT_CONSOLW_WIDGET_USE_V2)) {
            TutorialSelectWidgetsDialog(this, false, mInterstitialAd).show(false) { _, _, _ -> }
        } else {
            SelectConsoleWidgetV1Dialog(this).show()
        }
    }

    /**
     * All tutorial dialogs opened here share a no-op result callback, and unknown config values
     * are ignored. SETTINGS and POPUP_WINDOW require a non-null mRemoteActivity.
     */
    override fun config(config: Int) {
        val then: (Boolean, Boolean, Int) -> Unit = { _, _, _ -> }
        when(config) {
            IConfigBridge.WALLPAPER -> selectWallpaper()
            IConfigBridge.WIDGET -> TutorialSelectWidgetsDialog(this, false, mInterstitialAd).show(false, then)
            IConfigBridge.CONSOLE -> TutorialSelectConsoleDialog(this, false, mInterstitialAd).show(false, then)
            IConfigBridge.TEXT -> TutorialTextAppearanceDialog(this, false, mInterstitialAd).show(false, then)
            IConfigBridge.RESULT -> TutorialResultsViewDialog(this, false, mInterstitialAd).show(false, then)
            IConfigBridge.KEYBOARD -> TutorialSelectKeyboardDialog(this, false, mInterstitialAd).show(false, then)
            IConfigBridge.COLOR -> TutorialSelectColorDialog(this, false, mInterstitialAd).show(false)
            IConfigBridge.SETTINGS -> {
                // Set before the configuration screen opens, so the flag is in place when the base
                // class handles the page change.
                enteringArisSecondPage = true
                ConfigurationFragment.start(this, ConfigUtils().getBundle(this, mRemoteActivity!!, pluginPkg ?: ""))
            }
            IConfigBridge.POPUP_WINDOW -> ConfigPopupWindowDialog(this, mRemoteActivity!!).show()
        }
    }

    @Subscribe
    fun onStartConfig(e: StartConfigEvent){
        config(e.config)
    }

    /**
     * Default theme colors used by restoreColor and exposed through getSingleTheme.
     */
    private val theme = SingleTheme()
    /**
     * A one-shot action run by onAdDisplayed, used to delay a restart until the ad has shown. Only
     * the latest assignment is kept.
     */
    private var waitForAdDisplayed: () -> Unit = {}

    /**
     * A one-shot action run by the next onResume.
     */
    private var onResumeHold: () -> Unit = {}

    /**
     * The highest retry value updateVIPStates tries before giving up.
     */
    private val MAX_RETRY = 5

    /**
     * Notification events and lifecycle events only reach INotification remotes. Otherwise they
     * are just logged.
     */
    @Subscribe
    fun onNotificationReceived(event: NotificationEvent) {
        if (mRemoteActivity is INotification) {
            Logger.d(TAG, "received notification")
            Analystics.report(this, "notification_received")
            (mRemoteActivity as INotification).onNotificationEvent(event)
        } else
            Logger.d(TAG, "received notification but activity is not INotification")
    }

    @Subscribe
    fun onNotificationLifecycleReceived(event: NotificationLifecycleEvent) {
        if (mRemoteActivity is INotification) {
            Logger.d(TAG, "received notification")
            (mRemoteActivity as INotification).onNotificationLifecycleEvent(event)
        } else
            Logger.d(TAG, "received notification but activity is not INotification")
    }

    override fun onAdDisplayed() {
        super.onAdDisplayed()
        // The pending action runs once and is then cleared, so later ads don't repeat it.
        waitForAdDisplayed()
        waitForAdDisplayed = {}
    }

    /**
     * While an ad is showing, the restart is stored and run from onAdDisplayed. A second restart
     * event in that time replaces the first.
     */
    @Subscribe
    fun onRestartEvent(event: RestartEvent) {
        Logger.d(TAG, "onRestartEvent: $adDisplaying")
        if (adDisplaying) {
            waitForAdDisplayed = {
                restart(event.action, event.preview, event.method)
            }
        } else
            restart(event.action, event.preview, event.method)
    }

    @Subscribe
    fun onInstantRunChanged(event: InstantRunChangeEvent) {
        if (mRemoteActivity is IInstantRun)
            (mRemoteActivity as IInstantRun).updateInstantRuns()
    }

    /**
     * The base preview handling runs first. Then the ISystemWallpaper preview layer is cleared to
     * transparent.
     */
    override fun finishPreviewWallpaperColor() {
        super.finishPreviewWallpaperColor()
        if (mRemoteActivity is ISystemWallpaper)
            (mRemoteActivity as ISystemWallpaper).wallpaperPreviewView.setBackgroundColor(Color.TRANSPARENT)
    }

    override fun previewWallpaperColor(color: Int) {
        super.previewWallpaperColor(color)
        if (mRemoteActivity is ISystemWallpaper)
            (mRemoteActivity as ISystemWallpaper).wallpaperPreviewView.setBackgroundColor(color)
    }

    /**
     * The wallpaper string is either a signed decimal ARGB color or an image source. Remotes that
     * implement IWallpaper get it drawn inside their own view. Otherwise it becomes the system
     * wallpaper.
     */
    private fun setWallpaper(wallpaper: String) {
        if (mRemoteActivity is IWallpaper) {
            val iv = (mRemoteActivity as IWallpaper).wallpaperView
            try {
                // A numeric string colors the HorizontalScrollView parent when there is one, and
                // otherwise fills the ImageView with a ColorDrawable.
                val color = Integer.parseInt(wallpaper)
                val parent = iv.parent
                if (parent is HorizontalScrollView)
                    parent.setBackgroundColor(color)
                else
                    iv.setImageDrawable(ColorDrawable(color))
            } catch (e: NumberFormatException) {
                if (wallpaper.contains((mRemoteActivity as Activity).packageName)) {
                    val def = (mRemoteActivity as IWallpaper).defaultWallpaper
                    iv.setImageResource(Integer.parseInt(def.replace("drawable://", "")))
                } else
                    WrapImageLoader.getInstance().displayImage(wallpaper, iv)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        } else {
            // The loading view exists only for ISystemWallpaper remotes. It is hidden again on
            // every completion path, including a null bitmap from the loader.
            val loadingWP = if (mRemoteActivity is ISystemWallpaper) (mRemoteActivity as ISystemWallpaper).loadingWallpaperView else null
            val dm = resources.displayMetrics

            loadingWP?.visibility = View.VISIBLE
            try {
                val color = Integer.parseInt(wallpaper)
                // A color is turned into a bitmap the size of the display and passed to the
                // system, so it is set like any image wallpaper.
                val b = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888)
                Canvas(b).drawColor(color)
                setWallpaper(b) { loadingWP?.visibility = View.GONE }
            } catch (e: Exception) {
                log("loading: $wallpaper")
                WrapImageLoader.getInstance().loadImage(wallpaper, object : WrapImageLoader.OnImageLoadCallback {
                    override fun onLoaded(bitmap: Bitmap?) {
                        if (bitmap == null) {
                            loadingWP?.visibility = View.GONE
                            return
                        }
                        setWallpaper(bitmap) { loadingWP?.visibility = View.GONE }
                    }
                })
            }
        }
    }

    /**
     * WallpaperManager.setBitmap runs on a new thread. The Handler is created on the calling
     * thread's Looper, so `then` runs back on that thread, which therefore needs a Looper.
     */
    internal fun setWallpaper(bm: Bitmap, then: () -> Unit) {
        val handler = Handler()
        object : Thread() {
            override fun run() {
                super.run()
                WallpaperManager.getInstance(this@Home).setBitmap(bm)
                handler.post { then() }
            }
        }.start()
    }

    /**
     * Long-pressing the remote's designated view opens config(). Returning true consumes the
     * press.
     */
    override fun onTargetCreated() {
        Logger.d(TAG, "onTargetCreated: ${mRemoteActivity?.javaClass?.name}")
        if (mRemoteActivity != null && mRemoteActivity is LongClickable) {
            val view = (mRemoteActivity as LongClickable).longClickableView
            Logger.d(TAG, "view == null? ${view == null}")
            view?.setOnLongClickListener {
                config()
                true
            }
        }
    }

    internal fun onTutorialFinished() {

    }

    override fun isAdBlocked(): Boolean {
        return bPref.isAdBlocked
    }

    override fun isConfigurable(): Boolean {
        return bPref.isConfigurable
    }

    /**
     * Each source can be turned off with its own remote key "show_gpit_<from>", which defaults to
     * on.
     */
    @Subscribe
    fun onStartInterstitialAd(event: StartInterstitialEvent) {
        log("displayAd7, ${event.from}")
        if(remoteConfig.getBoolean(this, "show_gpit_${event.from}", true)) {
            displayGoPremiumAd(event.adType, "EPEvent_${event.from}", event.goPremium)
        }
    }

    /**
     * Only a SUCCEED ad status continues. Then the optional go-premium prompt shows, and
     * onAdDisplayed runs any restart stored in waitForAdDisplayed. Every other status is only
     * logged.
     */
    internal fun displayGoPremiumAd(adType: Int, name: String, goPremium: Boolean) {
        displayAd(adType) { status ->
            log("try display ad from ${name} -> ${status}, ${goPremium}")
            PurchaseAnalystics.log(this, name, "ad_${status}")
            if(status == BaseInterstitialHome.Status.SUCCEED){
                if(goPremium) {
                    log("showGoPremiumAfterAds2")
                    showGoPremiumAfterAds()
                }

                onAdDisplayed()
            }
        }
    }

    private val preloadingSet = HashSet<String>()

    /**
     * Wraps the base goPremium and clears shouldBlockAdOnResume when it reports. Purchases and
     * earned points end there. A failed purchase or any other status falls through to a
     * free-method offer.
     */
    private fun goPremium(earnPoints: Boolean, name: String){
        goPremium(earnPoints, name) {
            shouldBlockAdOnResume = false
            when (it) {
                IPremium.Status.PURCHASED_VIP, IPremium.Status.PURCHASED_SINGLE, IPremium.Status.EARN_POINTS -> {
                    //nothing needs to be done
                }
                IPremium.Status.PURCHASE_FAILED ->
                    tryShowFreeMethodDialog(name) { }
                else -> {
                    tryShowFreeMethodDialog(name) { status -> log("free method from $name: $status") }
                }
            }
        }
    }

    /**
     * Options are tried in order: set-default-home first, then earn points. If the app is already
     * the default home, the method returns without calling `then`. The earn-points dialog is
     * capped by WIDGET_FREE_METHOD_MAX; for example, a max of 3 with 3 past displays reports NONE.
     */
    private fun tryShowFreeMethodDialog(name: String, then: (IConfigBridge.Status) -> Unit) {
        if (remoteConfig.getBoolean(RemoteConfig.DISPLAY_SET_DEFAULT_HOME_DIALOG)) {
            val isDefault = LaunchHelper(this).getHomeStatus() == 1
            if (isDefault) {
                PurchaseAnalystics.log(this, name, "already_set_default")
                return
            }
            UnlockWidget4FreeDialog(this, name, UnlockWidget4FreeDialog.METHOD_SET_DEFAULT_HOME).show()
        } else if (remoteConfig.getBoolean(RemoteConfig.DISPLAY_EARN_POINTS_DIALOG)) {
            val max = remoteConfig.getInt(RemoteConfig.WIDGET_FREE_METHOD_MAX)
            val times = configurations.getCampaignDisplayTimes("int_free_method")
            log("display free method: $times, $max")
            if (times < max) {
                showFreeMethodDialog(name, then)
                configurations.updateCampaignLastDisplayTime("int_free_method")
            } else
                then(IConfigBridge.Status.NONE)
        } else {
            then(IConfigBridge.Status.NONE)
        }
    }

    /**
     * The free-premium dialog is offered only while ads are not blocked in preferences.
     */
    override fun goFreePremium(from: String) {
        if (!isAdBlocked())
            GoPremiumFreeDialog(this, from).show()
    }
}

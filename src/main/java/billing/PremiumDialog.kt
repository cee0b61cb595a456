/*
 * Shows a paywall dialog that offers either a single unlock (or a monthly subscription when remote
 * config enables subscriptions) or a VIP purchase, then drives the purchase through an
 * IBillManager and records the outcome remotely. Construction does all the work: property
 * initializers read preferences and remote config, then the init block inflates the layout,
 * tailors the texts to the entry point name, queries SKU prices and wires the buttons. Purchase
 * results come back through onInAppItemPurchased, which may go through login (LoginActivity plus
 * an EventBus UserLoginEvent) and remote record writes with retries. The status field collects the
 * outcome and is handed to dismissCallback when the dialog closes.
 */
package billing

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Handler
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView

import billing.BillingConstants.Companion.INAPP
import billing.BillingConstants.Companion.INAPP_SINGLE
import billing.BillingConstants.Companion.INAPP_VIP
import billing.BillingConstants.Companion.INAPP_VIP_DISCOUNT
import billing.BillingConstants.Companion.INAPP_VIP_ORIGINAL
import billing.BillingConstants.Companion.PRICE_SINGLE
import billing.BillingConstants.Companion.PRICE_VIP_DISCOUNT
import billing.BillingConstants.Companion.PRICE_VIP_ORIGINAL
import billing.BillingConstants.Companion.SUBS
import billing.BillingConstants.Companion.SUB_MONTHLY

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.ss.berries.R
import com.ss.berris.IPremium
import com.ss.berris.accounts.LoginActivity
import com.ss.berris.billings.PremiumChangeEvent
import com.ss.berris.impl.BerrisPreference
import com.ss.berris.impl.Methods
import com.ss.berris.saas.LeanCloudObject
import com.ss.berris.widget.ProgressDialog
import com.ss.common.Logger

import configs.RemoteConfig

import dimension.FlavorHelper

import indi.shinado.piping.account.UserInfo
import indi.shinado.piping.account.UserLoginEvent
import indi.shinado.piping.account.UserManager
import indi.shinado.piping.bill.IBillManager
import indi.shinado.piping.bill.PurchaseItem
import indi.shinado.piping.bill.PurchaseItemCallback
import indi.shinado.piping.bill.SkuItem
import indi.shinado.piping.saas.ISucceedCallback

import java.util.HashMap

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import production.ProductionHelper

 /**
  * The name parameter selects the entry point. It picks the dialog type, the title and subtitle,
  * whether the single option is disabled, and the discount and countdown behavior, and it is
  * tagged on every analytics event. The optional callback is told about purchase updates and
  * cancellations, and if it also implements Callback it hears about the cancel button.
  */
 class PremiumDialog(val activity: Activity,
                     val billingManager: IBillManager,
                     val name: String,
                     val callback: PurchaseItemCallback? = null)
{
     /**
      * Logged-in user, read from UserManager during setup and replaced by onUserLoggedIn. Purchase
      * records carry its id, and a null or empty id sends VIP purchases through the login path.
      */
     var user: UserInfo? = null

     /**
      * Used to post callbacks and follow-up UI work, so they run after the current click or result
      * handler returns rather than inside it.
      */
     internal val handler = Handler()
     internal val context: Activity = activity

     private fun setContentView(layoutResID: Int) = dialog.setContentView(layoutResID)

     private fun <T : View> findViewById(id: Int) = dialog.findViewById<T>(id)

     internal fun dismiss() = dialog.dismiss()

     private fun setCanceledOnTouchOutside(cancel: Boolean) = dialog.setCanceledOnTouchOutside(cancel)

     /**
      * Number of failed remote VIP writes tolerated. Because retries count from 0, up to six save
      * attempts are made before giving up.
      */
     private val MAX_RETRY = 5
     /**
      * Must stay below context, because property initializers run in source order. The two preview
      * entry points get a bottom sheet and every other name gets a centered dialog.
      */
     private val dialog: Dialog = if (name == "previewWidget" || name == "previewTheme")
         BottomSheetDialog(context, R.style.MGDialog_Translucent)
     else Dialog(context, R.style.MGDialog)

     /**
      * Outcome so far, set by purchase and login handling and passed to dismissCallback from the
      * dismiss listener.
      */
     var status = IPremium.Status.NONE
     var dismissCallback: (status: IPremium.Status) -> Unit = { }

     private var screenshotUrl: String? = null
     private var bannerUrl: String? = null

     fun setScreenshotUrl(url: String): PremiumDialog {
         this.screenshotUrl = url
         return this
     }

     fun setBannerUrl(url: String): PremiumDialog {
         this.bannerUrl = url
         return this
     }

     fun setDismissCallback(dismissCallback: (status: IPremium.Status) -> Unit): PremiumDialog{
         this.dismissCallback = dismissCallback
         return this
     }

     /**
      * Registration happens only after the dialog is shown, so onUserLoggedIn receives login
      * events while the dialog is open. The dismiss listener in init undoes it. Exceptions from
      * either step are swallowed.
      */
     fun show() {
         log("show")

         try {
             dialog.show()
             EventBus.getDefault().register(this)
         }catch (e: Exception) {

         }
     }

    val bPref = BerrisPreference(context)

     /**
      * Promotion deadline in epoch milliseconds. It is loaded from preferences during init, and
      * for the "discount" entry point the countdown pushes it later.
      */
     var promotionEndTime: Long = 0

     private fun initPromotionEndTime() {
        promotionEndTime = bPref.promotionEndTime
    }

     /**
      * SKU details keyed by SKU id, filled by both price queries as their results arrive.
      */
     val SKUS = HashMap<String, SkuItem>()

     val remoteConfig = RemoteConfig()
     /**
      * These remote flags are read once at construction, so later remote changes do not affect a
      * dialog that is already open.
      */
     val displayOriginalPrice = remoteConfig.getBoolean(RemoteConfig.DISPLAY_ORIGINAL_PRICE)
     val displayCountDown = remoteConfig.getBoolean(RemoteConfig.DISPLAY_COUNT_DOWN)
     val loginRequiredGoVIP = remoteConfig.getBoolean(RemoteConfig.LOGIN_REQUIRED_GO_VIP)
     val disableLoginGoVIP = remoteConfig.getBoolean(RemoteConfig.DISABLE_LOGIN_GO_VIP)
     /**
      * When true, option 0 becomes the monthly subscription instead of the single unlock. This
      * changes the texts, the prices, the SKU bought and the login rule.
      */
     private val hasSubs = remoteConfig.getBoolean(context, RemoteConfig.HAS_SUBSCRIPTION, RemoteConfig.DEFAULT_HAS_SUBSCRIPTION)

     private fun forVideoPromotion(): Boolean = name == "tooManyVideos"
     private fun lastMinute() = name == "lastMinute"
     /**
      * The video promotion entry point is never treated as over. Otherwise the promotion ends once
      * the stored deadline is in the past; for example, an end time one second ago makes this
      * true.
      */
     private fun isPromotionOver() = if (forVideoPromotion()) false else promotionEndTime < System.currentTimeMillis()

     /**
      * 0 is the single or subscription card and 1 is the VIP card. It starts at 0 and is set to 1
      * during setup through select.
      */
     var selection = 0

    /**
     * Callers that pass an implementation of this interface are also told when the cancel button
     * is tapped.
     */
    interface Callback : PurchaseItemCallback {
        fun onCancelClicked()
    }

    /**
     * Set for the "discount" and "freePremium" entry points. It makes the VIP card show the
     * discounted SKU price instead of the regular VIP price.
     */
    private var hasDiscount: Boolean = false
    /**
     * When true, the single card is greyed out and select refuses to choose it.
     */
    private var singleNotApplicatable = false

    /**
     * Order matters here. The layout is inflated first so the later findViewById calls find their
     * views, and select(1) runs before the card texts are set so the VIP card starts selected.
     * Views are looked up with safe calls, so a layout without one of them simply skips that step.
     */
    private fun initInApp() {
        setContentView(R.layout.dialog_go_premium_v2)

        val btnCancel = findViewById<View>(R.id.btn_cancel)
        // Hidden unless the remote flag "premium_cancel_btn" is true; the default is false.
        btnCancel?.visibility = if (remoteConfig.getBoolean(context, "premium_cancel_btn", false)) View.VISIBLE else View.GONE

        val subtitle = findViewById<TextView>(R.id.premium_dialog_subtitle_tv)

        // Each entry point name gets its own subtitle, title or banner. The final isPro branch
        // applies only when the name matched none of these.
        if (name == "unlockWidget") {
            subtitle?.visibility =View.VISIBLE
            subtitle?.setText(R.string.item_locked_content)
        }else if(name == "previewWidget") {
            subtitle?.visibility =View.VISIBLE
            subtitle?.setText(R.string.item_locked_widget)
            findViewById<View>(R.id.premium_banner)?.visibility = View.GONE
            findViewById<View>(R.id.btn_login)?.visibility = View.GONE
        }else if(name == "previewTheme") {
            subtitle?.visibility =View.VISIBLE
            subtitle?.setText(R.string.item_locked_content)
            findViewById<View>(R.id.premium_banner)?.visibility = View.GONE
            findViewById<View>(R.id.btn_login)?.visibility = View.GONE
        } else if (name == "selectWidget") {
            subtitle?.visibility =View.VISIBLE
            subtitle?.setText(R.string.item_locked_widget)
        }else if (name == "config") {
            singleNotApplicatable = true
        }else if (name == "feedAd" || name == "bannerAd" || name == "Ads") {
            singleNotApplicatable = true
            findViewById<TextView>(R.id.premium_dialog_title_tv)?.setText(R.string.too_many_ads)
            subtitle?.visibility = View.VISIBLE
            subtitle?.setText(R.string.remove_ads_n_unlock_widget)
        }else if(name == "applyTheme" || name == "configTheme") {
            subtitle?.visibility = View.VISIBLE

            subtitle?.setText(R.string.theme_contains_locked_feature)
        } else if (name == "features") {
            subtitle?.visibility = View.VISIBLE
            subtitle?.setText(R.string.feature_require_premium)
        } else if (name == "tooManyVideos") {
            findViewById<TextView>(R.id.premium_dialog_title_tv)?.setText(R.string.tired_of_videos)
            subtitle?.visibility = View.VISIBLE
            subtitle?.setText(R.string.unlock_widget_promotion)
        }else if(name == "landscape") {
            findViewById<ImageView>(R.id.premium_banner)?.setImageResource(R.drawable.premium_porsche)
            findViewById<TextView>(R.id.premium_dialog_title_tv)?.setText(R.string.car_mode_locked_title)
            subtitle?.visibility = View.VISIBLE
            subtitle?.setText(R.string.car_mode_locked_subtitle)
        }else if(name == "discount" || name == "freePremium"){
            singleNotApplicatable = true
            hasDiscount = true

            findViewById<TextView>(R.id.premium_dialog_title_tv)?.setText(R.string.go_premium)
            subtitle?.visibility = View.VISIBLE
            subtitle?.setText(R.string.limited_offer)
        } else if (ProductionHelper.isPro()) {
            subtitle?.visibility = View.VISIBLE
            subtitle?.setText(R.string.pro_premium_explained)
        }

        // In subscription mode, option 0 is the subscription rather than the single unlock, so it
        // is never disabled in that mode.
        singleNotApplicatable = singleNotApplicatable && !hasSubs

        if (Methods.isAdsDisabled()) {
            findViewById<View>(R.id.privilege_5)?.visibility = View.GONE
        }

        setCanceledOnTouchOutside(true)
        // Because selection starts at 0, select(1) is the call that actually repaints the cards
        // and privileges; a call with the current selection returns early.
        select(1)

        // In subscription mode the single card is relabelled as a free-trial monthly subscription.
        // Otherwise it stays the single unlock and may be shown as not applicable.
        if (hasSubs) {
            val singleView = findViewById<CardView>(R.id.premium_selection_single)
            singleView?.findViewById<TextView>(R.id.purchase_title)?.setText(R.string.free_trial)
            singleView?.findViewById<TextView>(R.id.purchase_desc)?.setText(R.string.monthly_subs)

            val multipleView = findViewById<CardView>(R.id.premium_selection_multiple)
            multipleView?.findViewById<TextView>(R.id.purchase_title)?.setText(R.string.title_subscribe_vip)
            multipleView?.findViewById<TextView>(R.id.purchase_desc)?.setText(R.string.unlock_all_contents_iap)
        } else {
            val multipleView = findViewById<CardView>(R.id.premium_selection_multiple)
            multipleView?.findViewById<TextView>(R.id.purchase_title)?.setText(R.string.title_subscribe_vip)
            multipleView?.findViewById<TextView>(R.id.purchase_desc)?.setText(R.string.access_vip)

            val singleView = findViewById<CardView>(R.id.premium_selection_single)
            singleView?.findViewById<TextView>(R.id.purchase_title)?.setText(R.string.title_subscribe_single)

            if (singleNotApplicatable) {
                findViewById<View>(R.id.privilege_1)?.visibility = View.GONE
                singleView?.setCardBackgroundColor(context.resources.getColor(R.color.backgroundDialogDisabled))
                val desc = singleView?.findViewById<TextView>(R.id.purchase_desc)
                desc?.setText(R.string.not_applicatable)
                // Strikes through the single price so it reads as unavailable next to the
                // not-applicable text.
                singleView?.findViewById<TextView>(R.id.purchase_price)?.paint?.flags = Paint.STRIKE_THRU_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG
            } else {
                singleView?.findViewById<TextView>(R.id.purchase_desc)?.setText(R.string.access_single)
            }
        }

        // Taps on either card switch the selection unless the user is already pro. select itself
        // refuses 0 when the single option is disabled.
        val select = View.OnClickListener {
            if (Methods.isPro().not()) {
                if (it.id == R.id.premium_selection_multiple) select(1) else select(0)
            }
        }
        findViewById<CardView>(R.id.premium_selection_single)?.setOnClickListener(select)
        findViewById<CardView>(R.id.premium_selection_multiple)?.setOnClickListener(select)

        // The promotion and original-price lines belong to the VIP offer, so they start hidden on
        // the single card.
        findViewById<CardView>(R.id.premium_selection_single)?.findViewById<TextView>(R.id.purchase_price_promotion)?.visibility = View.GONE
        findViewById<CardView>(R.id.premium_selection_single)?.findViewById<TextView>(R.id.purchase_price_original)?.visibility = View.GONE

        val list = listOf(INAPP_SINGLE, INAPP_VIP, INAPP_VIP_DISCOUNT, INAPP_VIP_ORIGINAL)
        log("query skus. has subs: $hasSubs")

        // In subscription mode the monthly SKU price is formatted through R.string.price_p_month
        // into the single card, except for pro users.
        if (hasSubs) {
            billingManager.querySkuDetails(listOf(SUB_MONTHLY), SUBS) { data ->
                data?.forEach {
                    SKUS[it.sku] = it

                    if (it.sku == SUB_MONTHLY && Methods.isPro().not()) {
                        findViewById<CardView>(R.id.premium_selection_single)?.findViewById<TextView>(R.id.purchase_price)?.setText(context.getString(R.string.price_p_month, it.price))
                    }
                }
            }
        }


        // Both queries run independently and write into SKUS. Each result touches only the views
        // for its own SKU, so the order in which results arrive does not matter.
        billingManager.querySkuDetails(list, INAPP) {
            log("query skus -> ${it?.size}")
            it?.forEach {
                SKUS[it.sku] = it
            }

            // The VIP card price is written by INAPP_VIP only while the promotion runs without a
            // discount, by INAPP_VIP_DISCOUNT whenever there is a discount, and by
            // INAPP_VIP_ORIGINAL once the promotion is over. The PRICE_ values in BillingConstants
            // are updated as a side effect.
            it?.forEach {
                log("sku: ${it.sku}")
                if (it.sku == INAPP_SINGLE) {
                    PRICE_SINGLE = it.price

                    if (hasSubs.not() && Methods.isPro().not()) {
                        // For the video promotion, only a struck-through original price is put on
                        // the single card, and only when the remote flag allows it. The regular
                        // price line is left untouched.
                        if (forVideoPromotion()) {
                            if (displayOriginalPrice) findViewById<ViewGroup>(R.id.premium_selection_single)?.findViewById<TextView>(R.id.purchase_price_original)?.setText(Html.fromHtml(context.getString(R.string.promotion_original_price, it.price)))

                        } else {
                            findViewById<View>(R.id.premium_selection_single)?.findViewById<TextView>(R.id.purchase_price)?.setText(it.price)
                        }
                    }
                } else if (it.sku == INAPP_VIP) {
                    if (!isPromotionOver() && !hasDiscount)
                        findViewById<View>(R.id.premium_selection_multiple)?.findViewById<TextView>(R.id.purchase_price)?.setText(it.price)
                } else if (it.sku == INAPP_VIP_DISCOUNT) {
                    PRICE_VIP_DISCOUNT = it.price

                    if (hasDiscount)
                        findViewById<View>(R.id.premium_selection_multiple)?.findViewById<TextView>(R.id.purchase_price)?.setText(it.price)
                } else if (it.sku == INAPP_VIP_ORIGINAL) {
                    PRICE_VIP_ORIGINAL = it.price
                    val vipTitle = findViewById<ViewGroup>(R.id.premium_selection_multiple)
                    if (isPromotionOver()) {
                        vipTitle?.findViewById<TextView>(R.id.purchase_price)?.setText(it.price)
                        if (displayCountDown) vipTitle?.findViewById<TextView>(R.id.purchase_price_promotion)?.setText(R.string.promotion_is_over)
                    } else {
                        if (displayOriginalPrice) vipTitle?.findViewById<TextView>(R.id.purchase_price_original)?.setText(Html.fromHtml(context.getString(R.string.promotion_original_price, it.price)))
                        // The countdown starts only when the original-price SKU arrives while the
                        // promotion is running, the remote flag is on, and the entry point is not
                        // the video promotion. The "discount" name makes it never end.
                        if (displayCountDown && !forVideoPromotion()) startPromotionCountDown(name == "discount",
                                vipTitle?.findViewById(R.id.purchase_price_promotion),
                                findViewById(R.id.last_minute_counting))
                    }
                }
            }
        }

        // Pro users see the single card greyed and labelled as already premium. Both price
        // callbacks skip the single price when Methods.isPro() is true, so this label is not
        // overwritten.
        if (Methods.isPro()) {
            findViewById<CardView>(R.id.premium_selection_single)?.setCardBackgroundColor(Color.GRAY)
            findViewById<CardView>(R.id.premium_selection_single)?.findViewById<TextView>(R.id.purchase_price)?.setText(R.string.you_are_premium)
        }

        findViewById<View>(R.id.btn_go_premium)?.setOnClickListener {
            // Worked example: with selection 1 and the promotion still running, name "freePremium"
            // buys INAPP_VIP while name "discount" buys INAPP_VIP_DISCOUNT. Once isPromotionOver()
            // is true, both buy INAPP_VIP_ORIGINAL. This is evaluated at tap time, and productId
            // is only an analytics label.
            val productId = if (selection == 0) {
                if (hasSubs) "Sub" else "Single"
            } else "VIP"
            PurchaseAnalystics.log(context, name,"start" + productId)
            val productInfo =
                    if (selection == 0) {
                        if (hasSubs) SUB_MONTHLY else INAPP_SINGLE
                    } else {
                        if (isPromotionOver()) INAPP_VIP_ORIGINAL else{
                            if (name == "discount") {
                                 INAPP_VIP_DISCOUNT
                            } else {
                                INAPP_VIP
                            }
                        }
                    }


            val purchaseRunnable = VipPurchaseRunnable(this, productInfo, productId)

            // VIP purchases and subscriptions require login only when the remote
            // loginRequiredGoVIP flag is set and no user is stored. The single in-app unlock is
            // always bought directly. With login, the runnable is stored and run from
            // onUserLoggedIn after LoginActivity reports back.
            if (selection == 1 || hasSubs) {
                if (userExisted()) {
                    purchaseRunnable()
                } else {
                    if (loginRequiredGoVIP) {
                        PurchaseAnalystics.log(context, name,"login4VIP")
                        login(purchaseRunnable)
                    } else purchaseRunnable()
                }
            } else {
                purchaseRunnable()
            }

        }

        findViewById<View>(R.id.btn_cancel)?.setOnClickListener {
            // Posted before dismissing, so onCancelClicked runs ahead of the dismissCallback that
            // the dismiss listener posts.
            if (callback is Callback) handler.post { callback.onCancelClicked() }
            this.dismiss()
        }

        // The login link is offered only when no user is stored. Logging in through it continues
        // with InitLoginRunnable once LoginActivity finishes.
        user = UserManager(context).getUser()
        val btnLogin = findViewById<TextView>(R.id.btn_login)
        if (user == null) {
            log("user is null")
            btnLogin?.setText(Html.fromHtml(context.getString(R.string.login_if_have_account)))
            btnLogin?.visibility = View.VISIBLE
            btnLogin?.setOnClickListener {
                login(InitLoginRunnable(this@PremiumDialog))
            }
        } else {
            log("how come user is not null??? ${user!!.nickName}")
            btnLogin?.visibility = View.GONE
        }

        PurchaseAnalystics.log(context, name, "display")
    }

    /**
     * Splits a duration into hours, minutes and seconds without wrapping the hours. For example,
     * 3,723,000 ms gives 1 h, 2 min and 3 s and returns "01:02:03", while 90,000,000 ms returns
     * "25:00:00".
     */
    private fun msToTime(millis: Long): String {
        val secondInMillis: Long = 1000
        val minuteInMillis = secondInMillis * 60
        val hourInMillis = minuteInMillis * 60

        val seconds =  millis / secondInMillis % 60

        val minutes = millis / minuteInMillis % 60

        val hours =  millis / hourInMillis

        return formatNumber(hours.toInt()) +":" +  formatNumber(minutes.toInt()) + ":" + formatNumber(seconds.toInt())
    }

    /**
     * Pads to two digits only for 0 to 9, so 7 gives "07" and 125 stays "125".
     */
    private fun formatNumber(number: Int): String {
        return if (number >= 10) {
            number.toString()
        } else {
            "0$number"
        }
    }

    /**
     * Runs the first tick immediately, then reposts itself every second while time remains,
     * updating both the VIP card line and the last-minute text. When the deadline passes with
     * neverEnd set (the "discount" entry point), the shared promotionEndTime moves one hour
     * (3,600,000 ms) later, which also keeps isPromotionOver false for a later purchase tap.
     * Otherwise both texts switch to the over message.
     */
    private fun startPromotionCountDown(neverEnd: Boolean, tv: TextView?, lastMinuteCountDown: TextView?) {
        val countDown = Handler()
        object : Runnable {
            override fun run() {
                val timeLeft = promotionEndTime - System.currentTimeMillis()
                if (timeLeft > 0) {
                    tv?.text = context.getString(R.string.promotion_ends_in, msToTime(timeLeft))
                    lastMinuteCountDown?.text = Html.fromHtml(context.getString(R.string.last_minute_discount_content, msToTime(timeLeft)))
                    countDown.postDelayed(this, 1000)
                } else if (neverEnd) {
                    promotionEndTime += 60 * 60 * 1000
                } else {
                    tv?.text = context.getString(R.string.promotion_is_over)
                    lastMinuteCountDown?.text = context.getString(R.string.promotion_is_over)
                }
            }
        }.run()
    }

    /**
     * Returns a new builder on every access, so each alert starts without a leftover title,
     * message or buttons.
     */
    private val dialogBuilder: AlertDialog.Builder
        get() = AlertDialog.Builder(context, R.style.Base_Theme_AppCompat_Dialog)

    /**
     * Handles a completed store purchase. An order ID rejected by FlavorHelper is recorded with
     * ERROR_CODE_INVALID_ID, reported as failed, and followed by an alert that offers a support
     * email. Otherwise a single unlock is recorded and finishes at once. VIP and subscription
     * purchases first set the VIP preference and broadcast PremiumChangeEvent, then finish in one
     * of three ways, chosen by disableLoginGoVIP and the stored user: directly, through login, or
     * through a remote record write. pDialog is the purchase progress dialog; it is either
     * dismissed here or handed on to the login or record runnable.
     */
    internal fun onInAppItemPurchased(it: PurchaseItem, pDialog: Dialog) {
        log("onInAppItemPurchased")
        if (FlavorHelper.isOrderValid(it.orderId).not()) {
            PurchaseAnalystics.log(context, name,"invalidOrderId")
            updatePurchaseRecord(it, PurchaseItem.ERROR_CODE_INVALID_ID)
            status = IPremium.Status.PURCHASE_FAILED

            handler.post { callback?.onPurchasesUpdated(it) }

            pDialog.dismiss()
            dialogBuilder.setTitle(R.string.invalid_id).setMessage(R.string.failed_to_purchase_invalid_id).setPositiveButton(R.string.send_email) { dialogInterface, i ->
                val emailIntent = Intent(Intent.ACTION_SENDTO)
                emailIntent.type = "text/plain"
                emailIntent.putExtra(Intent.EXTRA_TEXT, "Aris Premium Invalid Order id: " + it.orderId)
                emailIntent.putExtra(Intent.EXTRA_TITLE, "Aris Premium Invalid Order Id")
                emailIntent.data = Uri.parse("mailto:support@mail.example")
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "")
                context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.send_email)))
                dialogInterface.dismiss()
            }.show()

        } else {
            log("valid")
            // Analytics label: anything other than the single SKU or the monthly subscription
            // counts as "VIP".
            val productId = when (it.skuId) {
                INAPP_SINGLE -> "Single"
                SUB_MONTHLY -> "Sub"
                else -> "VIP"
            }
            PurchaseAnalystics.log(context, name,"update$productId")
            if (it.skuId == INAPP_SINGLE) {
                log("single")
                updatePurchaseRecord(it, PurchaseItem.CODE_SUCCEED)
                pDialog.dismiss()
                status = IPremium.Status.PURCHASED_SINGLE
                handler.post { callback?.onPurchasesUpdated(it) }
                handler.post { displayPromotionDialog() }
            } else {
                log("set VIP")

                // Set before any login or remote write, so the VIP state is stored locally
                // regardless of how those later steps end.
                bPref.setPremiumVIP(true)
                handler.post {
                    EventBus.getDefault().post(PremiumChangeEvent(true))
                }

                // With the remote flag disableLoginGoVIP set, the purchase ends without login or a
                // remote record. Otherwise a missing user is sent to log in first, and
                // PurchasedLoginRunnable continues once onUserLoggedIn fires.
                if (disableLoginGoVIP) {
                    status = IPremium.Status.PURCHASED_VIP

                    handler.post {
                        callback?.onPurchasesUpdated(it)
                        pDialog.dismiss()
                        displayVIPDialog()
                    }

                } else {
                    if (user == null) {
                        handler.post { login(PurchasedLoginRunnable(this, it, pDialog)) }
                    } else {
                        handler.post { updatePurchaseRecord(it, PurchaseItem.CODE_SUCCEED, PurchasedRecordCallback(this, it, pDialog)) }
                    }
                }
            }
        }
    }

    /**
     * Returns true once retry reaches MAX_RETRY. In that case it first marks the purchase failed,
     * reports onPurchaseCancelled with code -203, closes this dialog, and shows a failure alert
     * with a support email option. Below the limit it has no effect and returns false.
     */
    private fun maxRetryReached(it: PurchaseItem, retry: Int): Boolean {
        if (retry >= MAX_RETRY) {
            PurchaseAnalystics.log(context, name,"MaxRetry")
            status = IPremium.Status.PURCHASE_FAILED

            handler.post { callback?.onPurchaseCancelled(it, -203) }

            this.dismiss()
            dialogBuilder.setTitle(R.string.failed).setMessage(R.string.failed_to_write_purchase_info).setPositiveButton(R.string.send_email) { dialogInterface, i ->
                val emailIntent = Intent(Intent.ACTION_SENDTO)
                emailIntent.type = "text/plain"
                emailIntent.putExtra(Intent.EXTRA_TEXT, "Error message: [max retry reached]")
                emailIntent.putExtra(Intent.EXTRA_TITLE, "Aris Premium Error in purchasing VIP")
                emailIntent.data = Uri.parse("mailto:support@mail.example")
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "")
                context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.send_email)))
                dialogInterface.dismiss()
            }.show()
            return true
        }
        return false
    }

    /**
     * Marks the stored user as VIP in the remote "Users" object and then runs then. Default
     * arguments are evaluated per call: a top-level call opens a new progress dialog, and the
     * default then writes the purchase record and dismisses that dialog. The retry below passes
     * pDialog back in, so only one progress dialog is opened. With no user, then runs at once; the
     * remote update applies only to SKUs other than INAPP_SINGLE.
     */
    internal fun updateVIPStates(item: PurchaseItem, retry: Int = 0, pDialog: Dialog? = ProgressDialog.show(context, context.getString(R.string.loading), context.getString(R.string.writing_purchase_information)), then: () -> Unit = {
        updatePurchaseRecord(item, PurchaseItem.CODE_SUCCEED, function = {
            pDialog?.dismiss()
        })
    }) {
        log("updateing VIP states")

        if (user == null) {
            then()
        } else {
            if (item.skuId != INAPP_SINGLE) {
                val obj = LeanCloudObject()
                obj.name = "Users"
                obj.objectId = user!!.id
                obj.put("isVIP", true)
                obj.save(object : ISucceedCallback {
                    override fun onFail(msg: String) {
                        log("update purchase failed: $msg")
                        PurchaseAnalystics.log(context, name,"Retry")

                        // Each failure retries with retry + 1. For example, failures at retries 0
                        // through 4 lead to retries 1 through 5, and a failure at retry 5 stops
                        // with the failure alert. then runs only after a successful save.
                        if (maxRetryReached(item, retry).not()) {
                            updateVIPStates(item, retry + 1, pDialog)
                            Toast.makeText(context, context.getString(R.string.retry_on_failure_to_write_purchase_info, retry), Toast.LENGTH_LONG).show()
                        } else {
                            pDialog?.dismiss()
                        }
                    }

                    override fun onSucceed(key: String) {
                        log("update purchase succeed")
                        then()
                    }
                })
            }
        }
    }

    /**
     * Writes one row to the remote "Purchases" object with the user id (empty when not logged in),
     * SKU, price, state code, app version, package name, order ID and the stored original value.
     * function is wrapped in PurchaseRecordCallback and receives the result of the save.
     */
    internal fun updatePurchaseRecord(it: PurchaseItem, states: Int, function: (succeed: Boolean) -> Unit = {}) {
        log("updating purchase record....")
        val obj = LeanCloudObject()
        obj.name = "Purchases"
        obj.put("uId", user?.id ?: "")
        obj.put("sku", it.skuId)
        obj.put("price", it.price)
        obj.put("states", states)
        obj.put("version", Methods.getVersionName())
        obj.put("packageName", context.packageName)
        obj.put("orderId", it.orderId)
        obj.put("original", bPref.original ?: "")
        log("update purchase: ${user?.id}, ${it.skuId}")
        obj.save(PurchaseRecordCallback(function))
    }

    /**
     * Shows the VIP confirmation dialog and then dismisses this dialog. That triggers the dismiss
     * listener, which hands the current status to dismissCallback.
     */
    internal fun displayVIPDialog() {
        PurchaseAnalystics.log(context, name,"displayVIPDialog")
        Dialog(context, R.style.MGDialog).run {
            setContentView(R.layout.dialog_became_vip)
            show()

            FlavorHelper.setupVIPDialog(this)

            this@PremiumDialog.dismiss()
        }
    }

    private fun displayPromotionDialog() {

    }

    internal fun onPurchaseFailed() {
    }

    /**
     * False when there is no user, when the id is null, or when the id is empty.
     */
    private fun userExisted() = user?.id?.isNotEmpty() ?: false

    /**
     * Continuation set by login and run by onUserLoggedIn, whether or not the login produced a
     * user.
     */
    var loginRunnable: () -> Unit = {

    }

     /**
      * Placed after every property declaration because initializers and init blocks run in source
      * order; moving it higher would run initInApp against uninitialized fields such as
      * remoteConfig or hasSubs. The deadline is loaded first because the price callbacks consult
      * isPromotionOver.
      */
     init {
         initPromotionEndTime()
         initInApp()
         // Unregisters from EventBus and reports status. The report is posted so that the code
         // that dismissed the dialog finishes first.
         dialog.setOnDismissListener {
             log("dismiss")

             try {
                 EventBus.getDefault().unregister(this)
             }catch (e: Exception) {

             }

             handler.post { dismissCallback(status) }
         }
     }

    /**
     * Stores runnable before starting LoginActivity, so the later UserLoginEvent can resume the
     * pending action. A second call replaces any earlier pending runnable.
     */
    private fun login(runnable: () -> Unit) {
        this.loginRunnable = runnable

        context.startActivity(Intent(context, LoginActivity::class.java))
    }

    /**
     * Receives login results only while registered, that is, between show and dismiss. A premium
     * or VIP account sets status to PURCHASED_VIP and any other account sets LOGGED_IN. The
     * pending runnable runs even when the event carries no user, so it must handle a null user
     * itself.
     */
    @Subscribe
    fun onUserLoggedIn(event: UserLoginEvent) {
        if (event.user != null) {
            findViewById<View>(R.id.btn_login)?.visibility = View.GONE
            status = if (event.user.isPremium || event.user.isVIPPremium) IPremium.Status.PURCHASED_VIP else IPremium.Status.LOGGED_IN

            this.user = event.user
            loginRunnable()
        } else {
            loginRunnable()
        }
    }

    internal fun log(msg: String) {
        Logger.d("BillingDialog", msg)
    }

    /**
     * Works because init has already inflated the layout. Returns this so it can be chained before
     * show.
     */
    fun setPremiumTitle(string: Int): PremiumDialog {
        findViewById<TextView>(R.id.go_premium_title)?.setText(string)
        return this
    }

    fun setPremiumButton(string: Int): PremiumDialog {
        findViewById<TextView>(R.id.btn_go_premium)?.setText(string)
        return this
    }

    /**
     * Ignores an attempt to select a disabled single option and any repeat of the current
     * selection. Besides the card colours and the button text, it restyles the privilege rows:
     * with option 0 outside subscription mode, every row after the first is greyed, struck through
     * and marked with a cross; otherwise the rows are white with a tick.
     */
    private fun select(i: Int) {
        if (singleNotApplicatable && i == 0) return
        if (selection == i) return

        val privileges = findViewById<ViewGroup>(R.id.privilege_group)

        val singleView = findViewById<CardView>(R.id.premium_selection_single)
        val multipleView = findViewById<CardView>(R.id.premium_selection_multiple)

        val count = privileges?.childCount ?: 0
        if (i == 0) {
            if (!hasSubs) {
                findViewById<TextView>(R.id.btn_go_premium)?.setText(R.string.unlock)
            }
            singleView?.setCardBackgroundColor(context.resources.getColor(R.color.blue))
            multipleView?.setCardBackgroundColor(context.resources.getColor(R.color.backgroundDialogDescend))
        } else {
            findViewById<TextView>(R.id.btn_go_premium)?.setText(R.string.go_premium)
            singleView?.setCardBackgroundColor(context.resources.getColor(R.color.backgroundDialogDescend))
            multipleView?.setCardBackgroundColor(context.resources.getColor(R.color.blue))
        }

        // Index 0 is skipped. Every later child must be a ViewGroup holding an ImageView at 0 and
        // a TextView at 1, or the casts throw.
        for (index in 1 until count) {
            val ll = privileges?.getChildAt(index) as ViewGroup
            val imageView = ll.getChildAt(0) as ImageView
            val tv = ll.getChildAt(1) as TextView
            if (i == 0 && !hasSubs) {
                tv.setTextColor(context.resources.getColor(R.color.gray))
                tv.paint.flags = Paint.STRIKE_THRU_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG
                imageView.setImageResource(R.drawable.ic_premium_cross)
            } else {
                tv.setTextColor(context.resources.getColor(R.color.white))
                tv.paint.flags = 0
                imageView.setImageResource(R.drawable.ic_premium_tick)
            }
        }

        selection = i
    }

    /**
     * Over 200 ms, fades from out while sliding it right by its own width, and slides to in from
     * the right back to its resting place. Does nothing when either view is null.
     */
    private fun animate(from: View?, to: View?) {
        if (from == null || to == null) return

        from.animate().setDuration(200)
                .alpha(0F)
                .setInterpolator(DecelerateInterpolator())
                .translationX(from.width.toFloat())
                .setListener(AnimationEndListener()).start()

        to.apply {
            alpha = 0F
            translationX = width.toFloat()
            visibility = View.VISIBLE
            animate().setDuration(200)
                    .alpha(1F)
                    .setInterpolator(DecelerateInterpolator())
                    .translationX(0F)
                    .start()
        }
    }

    /**
     * Each helper shows a progress dialog and initializes a BillManagerWrap. Only in the init
     * callback does it build and show the PremiumDialog with that manager and then close the
     * progress dialog. Exceptions during construction are printed.
     */
    companion object {
        fun showWithScreenshot(activity: Activity, name: String, url: String, callback: (status: IPremium.Status) -> Unit = {}) {
            val pDialog = ProgressDialog.show(activity, activity.getString(R.string.loading), activity.getString(R.string.please_wait))
            BillManagerWrap(activity).apply {
                init(activity) {

                    try {
                        PremiumDialog(activity, this, name).setScreenshotUrl(url).setDismissCallback(dismissCallback = callback).show()
                        pDialog.dismiss()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }

        fun showWithBanner(activity: Activity, name: String, banner: String, callback: (status: IPremium.Status) -> Unit = {}) {
            val pDialog = ProgressDialog.show(activity, activity.getString(R.string.loading), activity.getString(R.string.please_wait))
            BillManagerWrap(activity).apply {
                init(activity) {
                    try {
                        PremiumDialog(activity, this, name).setBannerUrl(url = banner).setDismissCallback(dismissCallback = callback).show()
                        pDialog.dismiss()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }

        fun show(activity: Activity, name: String, callback: (status: IPremium.Status) -> Unit = {}) {
            val pDialog = ProgressDialog.show(activity, activity.getString(R.string.loading), activity.getString(R.string.please_wait))
            BillManagerWrap(activity).apply {
                init(activity) {
                    try {
                        PremiumDialog(activity, this, name).setDismissCallback(dismissCallback = callback).show()
                        pDialog.dismiss()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }
}

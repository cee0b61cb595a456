/*
 * Robolectric tests that drive Home's premium, login, redeem, rating and free-unlock flows through
 * real dialogs and activities. They run against LeanCloudServer tables and PlayStore, whose SKUs
 * count as paid only after markPaid. before clears the server, resets PlayStore and registers
 * Events, and after unregisters it along with any Home started by start. open clears status and
 * records what goPremium answers. idle runs queued main-looper work, and waitFor polls for
 * background server work for up to 15 seconds.
 */
package billing

import android.app.Dialog
import android.content.ClipboardManager
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ss.berries.R
import com.ss.berris.IPremium.Status
import com.ss.berris.accounts.LoginActivity
import com.ss.berris.billings.PremiumChangeEvent
import com.ss.berris.billingstub.PlayStore
import com.ss.berris.configs.ConfigAdapter
import com.ss.berris.home.Home
import com.ss.berris.impl.BerrisPreference
import com.ss.berris.store.GoPremiumFreeActivity
import com.ss.berris.terminal.TerminalActivity
import indi.shinado.piping.account.LoginRequestEvent
import indi.shinado.piping.account.UserInfo
import indi.shinado.piping.account.UserLoginEvent
import indi.shinado.piping.account.UserManager
import indi.shinado.piping.bridge.IConfigBridge
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import standin.leancloud.LeanCloudServer

/** Captures the events the premium flows post. */
class Events {
    /**
     * Kept in the order events are posted, so tests can count or filter them by type.
     */
    val all = ArrayList<Any>()
    /**
     * EventBus delivers by parameter type, so each overload catches one event class.
     */
    @Subscribe fun on(e: PremiumChangeEvent) { all += e }
    @Subscribe fun on(e: UserLoginEvent) { all += e }
}

/**
 * Runs queued main-looper tasks, such as the results Query.find posts, so callbacks arrive before
 * the next assertion.
 */
fun idle() = ShadowLooper.idleMainLooper()

/**
 * Checks cond every 10 ms and runs the main looper between checks, so work posted from background
 * threads gets delivered. Fails the test after 15 seconds.
 */
fun waitFor(cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 15000
    while (!cond()) {
        assertTrue("timed out", System.currentTimeMillis() < end)
        Thread.sleep(10)
        idle()
    }
}

@RunWith(RobolectricTestRunner::class)
class PremiumTest {
    /**
     * Each test instance gets a fresh Events, which before registers.
     */
    private val events = Events()
    private val server get() = LeanCloudServer.get()
    /**
     * Every started Home is kept so that after can unregister any that are still on the bus.
     */
    private val homes = ArrayList<Home>()
    /**
     * The last Status goPremium reported. open resets it to null, so null means no answer yet.
     */
    private var status: Status? = null

    @Before fun before() {
        // Emptying every table and resetting PlayStore keeps tests from seeing one another's
        // users, codes or purchases.
        server.clear()
        PlayStore.reset()
        EventBus.getDefault().register(events)
    }

    /**
     * Unregistering every subscriber stops later tests' events from reaching this test's Home and
     * Events; only objects that are still registered are unregistered.
     */
    @After fun after() {
        (homes + events).forEach { if (EventBus.getDefault().isRegistered(it)) EventBus.getDefault().unregister(it) }
    }

    /**
     * setup runs create, start and resume. The started-activity queue is then cleared, so
     * nextStartedActivity returns what the test triggers and not what startup launched.
     */
    private fun start(): ActivityController<Home> = Robolectric.buildActivity(Home::class.java).setup().also {
        homes += it.get()
        idle()
        shadowOf(it.get()).clearNextStartedActivities()
    }

    private fun home() = start().get()

    /**
     * Reads the VIP flag that BerrisPreference stores for this Home.
     */
    private fun vip(home: Home) = BerrisPreference(home).isPremiumVIP

    private fun open(home: Home, name: String): Dialog {
        status = null
        // The lambda stores goPremium's final Status; idle lets the dialog appear so
        // getLatestDialog returns it.
        home.goPremium(false, name) { status = it }
        idle()
        return ShadowDialog.getLatestDialog()
    }

    /**
     * Looks the id up inside the given card, because both cards reuse child ids such as
     * purchase_price.
     */
    private fun text(d: Dialog, card: Int, id: Int) = d.findViewById<View>(card).findViewById<TextView>(id).text.toString()

    private fun click(d: Dialog, id: Int) {
        d.findViewById<View>(id).performClick()
        idle()
    }

    /**
     * Starts the LoginActivity intent that Home launched, submits the email and waits, within
     * waitFor's limit, until the activity finishes.
     */
    private fun signIn(intent: Intent, email: String) {
        val login = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
        login.findViewById<EditText>(R.id.email_input).setText(email)
        login.findViewById<View>(R.id.btn_go).performClick()
        waitFor { login.isFinishing }
    }

    /**
     * True if any dialog that is showing, created on this Home, contains the id. The baseContext
     * check keeps dialogs from other Homes from matching.
     */
    private fun dialogOf(home: Home, id: Int) = ShadowDialog.getShownDialogs()
        .filter { it.isShowing && (it.context as? ContextWrapper)?.baseContext === home }.any { it.findViewById<View>(id) != null }

    @Test fun premiumDialogShowsStorePricesLogsInAndAnUnpaidPurchaseFails() {
        val home = home()
        val d = open(home, "unlockWidget")
        // The single and multiple cards show the prices PlayStore gives for their SKUs.
        assertEquals("$0.99", text(d, R.id.premium_selection_single, R.id.purchase_price))
        assertEquals("$4.99", text(d, R.id.premium_selection_multiple, R.id.purchase_price))
        click(d, R.id.btn_login)
        // btn_login started LoginActivity from Home, so its intent is the next started activity.
        signIn(shadowOf(home).nextStartedActivity, "ann@mail.example")
        // After sign-in the dialog hides its login button, and the server holds exactly one user
        // with that email.
        assertEquals(View.GONE, d.findViewById<View>(R.id.btn_login).visibility)
        assertEquals("ann@mail.example", server.all("Users").single().getString("email"))
        click(d, R.id.btn_go_premium)
        d.dismiss()
        idle()
        // The SKU was never marked paid, so the purchase fails: no VIP is granted and nothing is
        // written to Purchases.
        assertEquals(Status.PURCHASE_FAILED, status)
        assertFalse(vip(home))
        assertTrue(server.all("Purchases").isEmpty())
        // The server gave the new user an invitation code. Signing in again with the same email
        // reuses that user, so settings must show the same code.
        val code = server.all("Users").single().getString("invitationCode")
        signIn(Intent(home, LoginActivity::class.java), "ann@mail.example")
        val invite = settingsRow(home, R.string.invitation_code)
        // Checks both that the code has 8 characters and that the settings row shows it.
        assertEquals(listOf(8, code), listOf(code.length, invite.value.text.toString()))
        // Tapping the row copies the code to the clipboard.
        invite.itemView.performClick()
        val clip = (home.getSystemService(ClipboardManager::class.java)).primaryClip!!.getItemAt(0).text
        assertEquals(code, clip.toString())
    }

    @Test fun theInvitationRowSignsInFirstThenCopiesTheCodeOfThatUser() {
        val home = home()
        // With no user signed in, tapping the row opens sign-in first; afterwards the clipboard
        // holds the new user's code.
        settingsRow(home, R.string.invitation_code).itemView.performClick()
        signIn(shadowOf(home).nextStartedActivity, "dee@mail.example")
        val clip = home.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text
        assertEquals(server.all("Users").single().getString("invitationCode"), clip.toString())
    }

    @Test fun aPaidVipPurchaseIsStoredWrittenToTheServerAndShowsTheVipDialog() {
        // insert returns the new row's object id. It becomes the local user's id, which links the
        // purchase to this server user.
        val id = server.insert("Users", JSONObject().put("email", "bob@mail.example"))
        val home = home()
        UserManager(home).user = UserInfo().apply { this.id = id }
        // Marking the VIP SKU paid lets the store purchase succeed.
        PlayStore.markPaid(BillingConstants.INAPP_VIP)
        click(open(home, "config"), R.id.btn_go_premium)
        // The server writes run in the background, so the test polls until a Status arrives.
        waitFor { status != null }
        assertEquals(Status.PURCHASED_VIP, status)
        assertTrue(vip(home))
        assertTrue(events.all.any { it is PremiumChangeEvent && it.isVIP })
        // btn_more marks the dialog shown after a VIP purchase.
        assertTrue(dialogOf(home, R.id.btn_more))
        val purchase = server.all("Purchases").single()
        // The purchase row records the SKU and the buyer's id under uId.
        assertEquals(listOf("premium_vip", id), listOf(purchase.getString("sku"), purchase.getString("uId")))
        assertTrue(purchase.getString("orderId").startsWith("GPA."))
        // The user row is also updated, with isVIP set to true.
        assertTrue(server.all("Users").single().getBoolean("isVIP"))
    }

    @Test fun writingVipForAUserMissingOnTheServerStopsAfterFiveRetries() {
        val home = home()
        // This id has no user row on the server, so writing the VIP purchase fails and is retried.
        UserManager(home).user = UserInfo().apply { id = "missing" }
        PlayStore.markPaid(BillingConstants.INAPP_VIP)
        click(open(home, "config"), R.id.btn_go_premium)
        waitFor { status != null }
        assertEquals(Status.PURCHASE_FAILED, status)
        val retry = { n: Int -> ShadowToast.showedToast(home.getString(R.string.retry_on_failure_to_write_purchase_info, n)) }
        // showedToast compares the formatted text, so each retry number is checked separately: a
        // toast for 4 appears, and none for 5.
        assertTrue(retry(4) && !retry(5))
        val msg = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)
        // After the retries, a dialog reports the failed write, and the Status is PURCHASE_FAILED.
        assertEquals(home.getString(R.string.failed_to_write_purchase_info), msg.text.toString())
    }

    @Test fun promotionCountsDownInHoursMinutesSecondsThenIsOver() {
        val home = home()
        val prefs = home.getSharedPreferences("berris", 0)
        // 3729_900 ms is 1 h 2 min 9.9 s, so the countdown reads 01:02:09 or a few seconds less;
        // the regex allows any last digit.
        prefs.edit().putLong("promotionEndTime", System.currentTimeMillis() + 3729_900).commit()
        var d = open(home, "unlockWidget")
        val countdown = text(d, R.id.premium_selection_multiple, R.id.purchase_price_promotion)
        assertTrue(countdown, Regex(home.getString(R.string.promotion_ends_in, "01:02:0\\d")).matches(countdown))
        d.dismiss()
        // An end time one second in the past ends the promotion; the multiple card then shows
        // $9.99 and the over message.
        prefs.edit().putLong("promotionEndTime", System.currentTimeMillis() - 1000).commit()
        d = open(home, "unlockWidget")
        assertEquals("$9.99", text(d, R.id.premium_selection_multiple, R.id.purchase_price))
        assertEquals(home.getString(R.string.promotion_is_over), text(d, R.id.premium_selection_multiple, R.id.purchase_price_promotion))
    }

    @Test fun singleIsSelectableOnlyWhereApplicableAndBuyingItGivesNoVip() {
        val home = home()
        var d = open(home, "config")
        // Opened from "config", the single option does not apply: selecting it leaves the Go
        // Premium label, and the card says not applicable.
        click(d, R.id.premium_selection_single)
        assertEquals(home.getString(R.string.go_premium), text(d, R.id.btn_go_premium, R.id.btn_go_premium))
        assertEquals(home.getString(R.string.not_applicatable), text(d, R.id.premium_selection_single, R.id.purchase_desc))
        d.dismiss()
        // With the single SKU paid and the dialog opened from "unlockWidget", single can be
        // selected and the button reads Unlock.
        PlayStore.markPaid(BillingConstants.INAPP_SINGLE)
        d = open(home, "unlockWidget")
        click(d, R.id.premium_selection_single)
        assertEquals(home.getString(R.string.unlock), text(d, R.id.btn_go_premium, R.id.btn_go_premium))
        click(d, R.id.btn_go_premium)
        // The Purchases row is written asynchronously, so the test polls for it; the Status is
        // checked only after the dialog is dismissed.
        waitFor { server.all("Purchases").isNotEmpty() }
        d.dismiss()
        idle()
        assertEquals(Status.PURCHASED_SINGLE, status)
        assertEquals("premium_single", server.all("Purchases").single().getString("sku"))
        // The single purchase is recorded as "premium_single", and VIP stays off.
        assertFalse(vip(home))
    }

    @Test fun freeMethodsLeadToEarningPointsOrTheHomeSettings() {
        val c = start()
        val home = c.get()
        var answer: IConfigBridge.Status? = null
        // Confirming the free-method dialog opens GoPremiumFreeActivity. The answer stays null
        // until Home resumes, and then becomes GO_EARN_POINTS.
        home.showFreeMethodDialog("widget") { answer = it }
        click(ShadowDialog.getLatestDialog(), R.id.btn_ok)
        assertEquals(GoPremiumFreeActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        assertNull(answer)
        // pause followed by resume acts out coming back from the started activity.
        c.pause().resume()
        assertEquals(IConfigBridge.Status.GO_EARN_POINTS, answer)
        // goFreePremium passes its from value to the activity it starts, as the "from" extra.
        home.goFreePremium("store")
        click(ShadowDialog.getLatestDialog(), R.id.btn_ok)
        assertEquals("store", shadowOf(home).nextStartedActivity.getStringExtra("from"))
        home.applyForFree("theme", "") { answer = it }
        // Cancelling the applyForFree dialog answers NONE at once.
        click(ShadowDialog.getLatestDialog(), R.id.btn_cancel)
        assertEquals(IConfigBridge.Status.NONE, answer)
        // The set-default-home method opens the system home settings and sets a flag in the
        // "berris" preferences.
        val setDefault = UnlockWidget4FreeDialog(home, "widget", UnlockWidget4FreeDialog.METHOD_SET_DEFAULT_HOME)
        setDefault.show()
        click(setDefault, R.id.btn_ok)
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(home).nextStartedActivity.action)
        assertTrue(home.getSharedPreferences("berris", 0).getBoolean("unlockWidgetIfDefaultLauncherSet", false))
        // A PremiumChangeEvent posted afterwards makes Home show a dialog with a contact-support
        // button.
        EventBus.getDefault().post(PremiumChangeEvent(false, true))
        assertTrue(dialogOf(home, R.id.btn_contact_support))
    }

    @Test fun rateUsGrantsVipOnlyAfterTheStorePageAndOnlyOnce() {
        val c = start()
        val home = c.get()
        var rated: Boolean? = null
        home.rateUs(false) { rated = it }
        // Dismissing the rating dialog answers false after resume, and VIP is not granted.
        click(ShadowDialog.getLatestDialog(), R.id.btn_dismiss)
        c.pause().resume()
        assertEquals(false, rated)
        assertFalse(vip(home))
        // direct = true opens the store page for this package at once.
        home.rateUs(true) { }
        assertEquals("market://details?id=${home.packageName}", shadowOf(home).nextStartedActivity.dataString)
        // Two resumes after the store visit still post only one PremiumChangeEvent, so VIP is
        // granted once.
        c.pause().resume()
        c.pause().resume()
        idle()
        assertTrue(vip(home))
        assertEquals(1, events.all.count { it is PremiumChangeEvent })
    }

    @Test fun loginSignsInAServerUserAndAServerRedeemCodeGivesVipOnce() {
        val id = server.insert("Users", JSONObject().put("email", "cy@mail.example").put("nickName", "Cy"))
        server.insert("RedeemCodes", JSONObject().put("code", "BERRY-1").put("used", false))
        val home = home()
        // Posting LoginRequestEvent makes Home start LoginActivity; signIn then completes that
        // activity.
        EventBus.getDefault().post(LoginRequestEvent())
        signIn(shadowOf(home).nextStartedActivity, "cy@mail.example")
        // Signing in by email finds the existing server user, so the stored user gets its id and
        // nickname, and one UserLoginEvent carries the same id.
        assertEquals(listOf(id, "Cy"), UserManager(home).user.let { listOf(it.id, it.nickName) })
        assertEquals(id, events.all.filterIsInstance<UserLoginEvent>().single().user.id)
        // Redeeming an unused code grants VIP asynchronously, marks the code used and records the
        // user's id under uId.
        home.redeem("BERRY-1")
        waitFor { vip(home) }
        assertTrue(events.all.any { it is PremiumChangeEvent && it.isVIP })
        val code = server.all("RedeemCodes").single()
        assertEquals(listOf(true, id), listOf(code.getBoolean("used"), code.getString("uId")))
    }

    @Test fun redeemRefusesUnknownAndUsedCodesFromHomeAndTheSettingsRow() {
        val home = home()
        val refused = home.getString(R.string.redeem_code_invalid)
        // An unknown code is refused with the redeem_code_invalid toast. ShadowToast.reset clears
        // that toast, so the next wait sees only a new one.
        home.redeem("NOPE")
        waitFor { ShadowToast.getTextOfLatestToast() == refused }
        ShadowToast.reset()
        server.insert("RedeemCodes", JSONObject().put("code", "USED").put("used", true))
        // The redeem row in settings asks for the code in an AlertDialog; a code already marked
        // used is refused the same way.
        settingsRow(home, R.string.redeem).itemView.performClick()
        val ask = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // find walks the dialog's view tree to reach its first EditText.
        find(ask.window!!.decorView, EditText::class.java)!!.setText("USED")
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == refused }
        // Neither refusal grants VIP or posts a PremiumChangeEvent.
        assertFalse(vip(home))
        assertTrue(events.all.none { it is PremiumChangeEvent })
    }

    /**
     * Opens settings through config(SETTINGS), starts the TerminalActivity it launched, and
     * returns the view holder of the row with the given title.
     */
    private fun settingsRow(home: Home, title: Int): ConfigAdapter.Holder {
        // Cleared first so that nextStartedActivity is the settings activity and not an earlier
        // one.
        shadowOf(home).clearNextStartedActivities()
        home.config(IConfigBridge.SETTINGS)
        val settings = Robolectric.buildActivity(TerminalActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        val rv = settings.findViewById<RecyclerView>(R.id.recyclerView)
        // indexOfFirst gives -1 when no row has the title, and the cast below then fails.
        val row = (rv.adapter as ConfigAdapter).data.indexOfFirst { it.title == title }
        // A RecyclerView creates view holders only during layout, so after scrolling to the row it
        // is measured and laid out at 1000 by 2000 pixels. Without this,
        // findViewHolderForAdapterPosition returns null.
        rv.scrollToPosition(row)
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1000, 2000)
        return rv.findViewHolderForAdapterPosition(row) as ConfigAdapter.Holder
    }

    /**
     * Depth-first search that returns the first view of the class, checking each view before its
     * children.
     */
    private fun <T : View> find(v: View, c: Class<T>): T? = if (c.isInstance(v)) c.cast(v)
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), c) } }
}

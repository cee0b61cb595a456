/*
 * Checks how Home reacts to push notifications and to the flag and action extras of the intents
 * that open it. A PushNotificationEvent posted on EventBus shows a clickable line on the console.
 * Clicking that line starts FirebaseMessageHandleActivity, which turns the payload into a Home
 * intent and finishes. Home picks a branch per flag, lets an action extra win over the flag, and
 * limits the daily dialog by the last push time in the berris preferences against the remote
 * ALARM_GAP_HOUR.
 */
package fcm

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bravonex.ApplyDailyFreeThemeDialog
import com.ss.aris.open.pipes.impl.ScriptConvertor
import com.ss.berries.R
import com.ss.berris.billings.WidgetUnlockEvent
import com.ss.berris.home.Home
import com.ss.berris.home.StartHome
import com.ss.berris.impl.BerrisPreference
import configs.RemoteConfig
import indi.shinado.piping.config.RestartEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Both extras default to 0, giving a launch with neither flag nor action.
     */
    private fun intent(flag: Int = 0, action: Int = 0) =
        Intent(app, Home::class.java).putExtra("flag", flag).putExtra("action", action)

    private fun home(intent: Intent = intent()) = Robolectric.buildActivity(Home::class.java, intent).setup()

    /**
     * A depth-first search of the view tree for a TextView with exactly this text; it returns the
     * first match, or null.
     */
    private fun find(v: View, text: String): View? = when {
        v is TextView && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
        else -> null
    }

    private fun consoleText(home: Home) = StartHome.texts(home.window.decorView).joinToString("\n")

    /**
     * Negative ms writes 0, as if no push had ever arrived; otherwise the push time is now minus
     * ms.
     */
    private fun pushedAgo(ms: Long) = app.getSharedPreferences("berris", 0).edit()
        .putLong("receivePushTime", if (ms < 0) 0L else System.currentTimeMillis() - ms).commit()

    /**
     * One alarm gap in ms; for example, a remote value of 6 gives 21,600,000.
     */
    private val gap get() = RemoteConfig().getInt(RemoteConfig.ALARM_GAP_HOUR) * 3600_000L

    private fun dailyDialogs() = ShadowDialog.getShownDialogs().count { it is ApplyDailyFreeThemeDialog }

    private fun themesDialogs() = ShadowDialog.getShownDialogs().count {
        // Counts the dialogs whose promotion_title reads the apply_theme string.
        it.findViewById<TextView>(R.id.promotion_title)?.text?.toString() == app.getString(R.string.apply_theme)
    }

    /**
     * Registered on EventBus only around the unlock launch, to count WidgetUnlockEvent posts.
     */
    class Catcher {
        val events = ArrayList<Any>()
        @Subscribe fun on(e: WidgetUnlockEvent) { events.add(e) }
    }

    @Test
    fun aPushOnTheConsoleOpensHomeWithItsFlagAndExtras() {
        val running = home().get()
        EventBus.getDefault().post(PushNotificationEvent(FcmPayload("th_7", "New theme", "Tap to apply", FcmPayload.ACTION_APPLY_THEME), null))
        // The console line joins the payload's title and body with ": ".
        find(running.window.decorView, "New theme: Tap to apply")!!.performClick()

        // The intent started by the click becomes the handler's launch intent.
        val handler = Robolectric.buildActivity(FirebaseMessageHandleActivity::class.java, shadowOf(running).nextStartedActivity).setup().get()
        val open = shadowOf(handler).nextStartedActivity
        assertEquals(Home::class.java.name, open.component!!.className)
        assertEquals(FcmPayload.ACTION_APPLY_THEME, open.getIntExtra("flag", 0))
        // The id 7 comes from the payload id th_7.
        assertEquals(7, open.getIntExtra("themeId", 0))
        assertTrue(handler.isFinishing)

        val before = dailyDialogs()
        Robolectric.buildActivity(Home::class.java, open).setup()
        assertEquals(before + 1, dailyDialogs())
    }

    @Test
    fun eachFlagTakesItsBranch() {
        // The last push was two gaps and a minute ago, so the plain launch at the end of this test
        // is due for the daily dialog.
        pushedAgo(2 * gap + 60_000)
        val catcher = Catcher().also { EventBus.getDefault().register(it) }
        val home = home(intent(FcmPayload.ACTION_UNLOCK))
        assertTrue(app.getSharedPreferences("berris", 0).getBoolean("unlockWidget4Free", false))
        assertEquals(1, catcher.events.size)
        EventBus.getDefault().unregister(catcher)

        // THEMES and NEW_THEME2_HOT_FIX each show the themes dialog, hence two.
        home.newIntent(intent(FcmPayload.ACTION_THEMES)).newIntent(intent(FcmPayload.ACTION_NEW_THEME2_HOT_FIX))
        assertEquals(2, themesDialogs())
        home.newIntent(intent(FcmPayload.ACTION_MEMORY))
        // MEMORY puts script 54 on the console.
        assertTrue(consoleText(home.get()).contains(ScriptConvertor.getScript(54, "")))
        home.newIntent(intent(FcmPayload.ACTION_APPLY_THEME))
        assertEquals(0, dailyDialogs())
        home.newIntent(intent())
        assertEquals(1, dailyDialogs())
    }

    @Test
    fun anActionWinsOverAFlag() {
        // The flag is MEMORY and the action is ACTION_APPLY_THEME, and only the action runs: the
        // config_applied toast shows and the memory script is absent.
        val home = home(intent(FcmPayload.ACTION_MEMORY, RestartEvent.ACTION_APPLY_THEME)).get()
        assertEquals(app.getString(R.string.config_applied), ShadowToast.getTextOfLatestToast())
        assertFalse(consoleText(home).contains(ScriptConvertor.getScript(54, "")))
    }

    @Test
    fun theDailyDialogShowsOncePerAlarmGapWindow() {
        val home = home()
        // Each call records a push ms ago, relaunches the same Home with a plain intent and
        // reports whether a new daily dialog appeared.
        fun shownAfterPush(ago: Long): Boolean {
            pushedAgo(ago)
            val before = dailyDialogs()
            home.newIntent(intent())
            return dailyDialogs() > before
        }
        assertFalse(shownAfterPush(-1))
        assertTrue(shownAfterPush(2 * gap + 60_000))
        // Three gaps less a minute falls in the same whole-gap window, number 2, as the previous
        // call, so no second dialog; three gaps plus a minute enters window 3 and shows one.
        assertFalse(shownAfterPush(3 * gap - 60_000))
        assertTrue(shownAfterPush(3 * gap + 60_000))
        // VIP suppresses the dialog even in a new window.
        BerrisPreference(app).setPremiumVIP(true)
        assertFalse(shownAfterPush(5 * gap + 60_000))
    }
}

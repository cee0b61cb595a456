/*
 * Drives Home against LeanCloudServer, which each test seeds with a Version row one code above the
 * running build. The tests expect the first launch to show only this version's release notes, and
 * a later launch to offer version 9.9. Accepting that offer must open its url with ACTION_VIEW.
 * The offer comes from a background answer, so awaitOffer pumps the main looper until the dialog
 * shows on the wanted Home, while the last-check time in InternalConfigs decides whether a launch
 * asks the server at all.
 */
package com.ss.berris.updates

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.ss.berries.R
import com.ss.berris.home.Home
import com.ss.berris.home.UpdateHelper
import com.ss.berris.impl.Methods
import configs.RemoteConfig
import indi.shinado.piping.config.InternalConfigs
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import standin.leancloud.LeanCloudServer

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Compared with the data of the intent that the offer's positive button starts.
     */
    private val url = "http://127.0.0.1/berries-9.9.apk"

    @Before
    fun newerVersion() {
        LeanCloudServer.get().clear()
        // The version is one above the build's code, so the server always reports a newer release;
        // versionName 9.9 is the text offers() looks for.
        LeanCloudServer.get().insert("Version", JSONObject().put("channel", Methods.getChannel())
            .put("version", Methods.getVersionNameCode() + 1).put("versionName", "9.9").put("msg", "Faster").put("url", url))
    }

    private fun home() = Robolectric.buildActivity(Home::class.java).setup()

    /**
     * Release-notes text of every dialog shown in this test; dialogs without general_dialog_msg
     * are dropped, so the list holds one entry per notes dialog.
     */
    private fun notes() = ShadowDialog.getShownDialogs().mapNotNull { it.findViewById<TextView>(R.id.general_dialog_msg)?.text?.toString() }

    /**
     * Dialogs whose message mentions 9.9; the cast throws if such a dialog is not an androidx
     * AlertDialog.
     */
    private fun offers() = ShadowDialog.getShownDialogs().filter {
        it.findViewById<TextView>(android.R.id.message)?.text?.contains("9.9") == true
    }.map { it as AlertDialog }

    private fun owner(d: Dialog): Context {
        var c = d.context
        // Dialog contexts are often wrappers around the Activity, so this unwraps until it reaches
        // an Activity, or a plain context that is returned as is.
        while (c is ContextWrapper && c !is Activity) c = c.baseContext
        return c
    }

    /** Waits for the server's answer to reach the main thread and show the offer on this Home. */
    private fun awaitOffer(on: Home): AlertDialog {
        // At most 2400 rounds with a 25 ms sleep, about a minute, before giving up; each round
        // first runs whatever the answer posted to the main thread.
        for (i in 0 until 2400) {
            ShadowLooper.idleMainLooper()
            // The identity check keeps an offer shown earlier on another Home from counting.
            offers().firstOrNull { owner(it) === on }?.let { return it }
            Thread.sleep(25)
        }
        throw AssertionError("no update offer")
    }

    private fun drain() {
        // Pops every recorded started activity, so the next read returns only what a later click
        // starts.
        while (shadowOf(app).nextStartedActivity != null) continue
    }

    private fun lastCheckHoursAgo(hours: Double) =
        InternalConfigs(app).setLastUpdateCheckTime(if (hours < 0) 0L else System.currentTimeMillis() - (hours * 3600_000).toLong())

    @Test
    fun homeShowsThisVersionsNotesOnceThenOffersTheNewerVersion() {
        home()
        val shipped = app.assets.open("update/${Methods.getChannel()}/${Methods.getVersionNameCode()}.txt").reader().readText()
        assertEquals(listOf(shipped), notes())
        assertEquals(0, offers().size)

        val second = home().get()
        val offer = awaitOffer(second)
        // The notes still appear once, because the second launch does not show them again.
        assertEquals(listOf(shipped), notes())
        drain()
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        val open = shadowOf(second).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals(url, open.dataString)
    }

    @Test
    fun checksAtMostEveryFourHoursAndNotAfterOnDestroy() {
        home()
        lastCheckHoursAgo(3.9)
        home()
        lastCheckHoursAgo(4.1)
        // 3.9 hours ago gave no check and 4.1 hours does, so exactly one offer is expected so far.
        awaitOffer(home().get())
        assertEquals(1, offers().size)

        lastCheckHoursAgo(-1.0)
        synchronized(LeanCloudServer.get()) { home().pause().stop().destroy() } // the server answers after onDestroy
        // Made due again, so the next Home checks whatever the destroyed one recorded.
        lastCheckHoursAgo(-1.0)
        awaitOffer(home().get())
        assertEquals(2, offers().size)
    }

    @Test
    fun theUpdateDialogOpensOneOfTheListedUrls() {
        val home = home().get()
        fun clickUpdate(list: String): String {
            // commit() writes synchronously, so update() reads the new list.
            app.getSharedPreferences("remote_config", 0).edit().putString(RemoteConfig.AD_FAIL_TO_UPDATE_URL, list).commit()
            drain()
            UpdateHelper(home).update("test")
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_update).performClick()
            return shadowOf(home).nextStartedActivity.dataString!!
        }
        assertEquals("http://127.0.0.1/only", clickUpdate("http://127.0.0.1/only"))
        // Forty picks from a two-entry list must hit both entries; a uniform random pick would
        // miss one with a chance of 2 in 2^40.
        val picked = (1..40).map { clickUpdate("http://127.0.0.1/a;http://127.0.0.1/b") }.toSet()
        assertEquals(setOf("http://127.0.0.1/a", "http://127.0.0.1/b"), picked)
    }
}

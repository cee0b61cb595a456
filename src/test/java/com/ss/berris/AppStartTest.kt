/*
 * Checks application start-up under Robolectric: the main process turns on logging, sets the
 * initiated flag, writes remote-config defaults, subscribes to messaging and tracks activity
 * lifecycles. A process whose name carries a suffix skips all of that. A pause check is also
 * skipped while a permission request runs. Results are read back from ShadowLog messages and the
 * "remote_config" shared preferences, so each assertion depends on the exact log text and
 * preference keys the app writes.
 */
package com.ss.berris

import android.app.Activity
import com.ryg.utils.DLApkLogger
import com.ss.berris.analystics.Analystics
import com.ss.berris.home.Home
import com.ss.common.Logger
import configs.RemoteConfig
import indi.shinado.piping.console.IPermissionRequester
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * A getter, so every access fetches the current application; the cast throws
     * ClassCastException if the runner built a different Application class.
     */
    private val app get() = RuntimeEnvironment.getApplication() as BerrisApplication
    private val remotePrefs get() = app.getSharedPreferences("remote_config", 0)

    /**
     * Keeps only message texts for the exact tag, in logged order, so `in` and `containsAll`
     * compare whole strings.
     */
    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    /**
     * An activity that always reports an ongoing permission request, used to drive the pause path
     * that skips its check.
     */
    class AskingActivity : Activity(), IPermissionRequester {
        override val isRequestingPermission = true
    }

    @Test
    fun theMainProcessSetsUpLogsSettingsAdsAndMessaging() {
        // Runs the work that start-up posted to the main looper, so the assertions below see
        // finished initialization.
        ShadowLooper.idleMainLooper()
        assertTrue(Logger.shouldLog && com.ss.aris.open.util.Logger.shouldLog && DLApkLogger.isLogEnabled)
        assertTrue(app.initiated)
        assertTrue(remotePrefs.contains(RemoteConfig.ALARM_GAP_HOUR))
        assertTrue("subscribe[notify]: true" in logs("BerrisApp"))
        Analystics.report(app, "start_probe")
        assertTrue("start_probe" in logs("FireAnalystics"))

        Robolectric.buildActivity(Home::class.java).setup()
        assertTrue(logs("BerrisApp").containsAll(listOf("onActivityCreated: Home", "onActivityResumed: Home")))
    }

    @Test
    fun otherProcessesSkipTheMainProcessSetup() {
        // Prefs and logs are cleared first because the main application already wrote defaults and
        // logs; otherwise the checks at the end could not tell whether the side instance did the
        // setup.
        remotePrefs.edit().clear().commit()
        ShadowLog.clear()
        ShadowApplication.setProcessName(app.packageName + ":filedownloader")
        val side = BerrisApplication()
        try {
            // Gives the hand-made instance a base context, as the framework does before onCreate.
            shadowOf(side).callAttach(app.baseContext)
            side.onCreate()
            ShadowLooper.idleMainLooper()
        } finally {
            // Restored in finally so later tests run as the main process even if onCreate throws.
            ShadowApplication.setProcessName(app.packageName)
        }
        assertTrue(Logger.shouldLog)
        assertFalse(side.initiated)
        assertEquals(0, remotePrefs.all.size)
        assertFalse(logs("BerrisApp").any { it.startsWith("subscribe") || it == "start initializing" })
    }

    @Test
    fun aPauseSkipsItsCheckWhileAPermissionRequestRuns() {
        Robolectric.buildActivity(AskingActivity::class.java).setup().pause()
        Robolectric.buildActivity(Home::class.java).setup().pause()
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        // Both activities pause, and the 500 ms idle lets delayed checks run, yet the message must
        // appear exactly once.
        assertEquals(1, logs("BerrisApp").count { it == "is requesting permission" })
    }
}

/*
 * A Robolectric smoke test starts Home and uses StartHome.texts to check that some shown text view
 * holds non-blank text; it then checks that a long press on the console's long-clickable view
 * opens HomeConfigDialog.
 */
package com.ss.berris.home

import android.widget.TextView
import com.ss.berris.LongClickable
import com.ss.berris.configs.HomeConfigDialog
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class HomeTest {

    @Test
    fun homeShowsTheConsoleAndALongPressOpensTheConfigMenu() {
        val home = Robolectric.buildActivity(Home::class.java).setup().get()
        // Idling runs the work the activity posted during setup, so the console text exists before
        // it is read.
        ShadowLooper.idleMainLooper()

        val console = home.mRemoteActivity as LongClickable
        val texts = StartHome.texts(home.window.decorView)
        assertTrue("console text on screen: $texts", texts.any { it.isNotBlank() })

        console.longClickableView!!.performLongClick()
        assertTrue(ShadowDialog.getLatestDialog() is HomeConfigDialog)
    }
}

/*
 * Robolectric tests press the earn-points button of GoPremiumFreeActivity, then check the stored
 * watched-ad count, the points label and the semicolon-separated unlocked items in
 * BerrisPreference.
 */
package com.ss.berris.store

import android.os.Looper
import android.view.View
import android.widget.TextView
import billing.Events
import com.ss.berries.R
import com.ss.berris.billings.PremiumChangeEvent
import com.ss.berris.impl.BerrisPreference
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class EarnPointsTest {
    private val activity = Robolectric.buildActivity(GoPremiumFreeActivity::class.java).setup().get()
    private val prefs = BerrisPreference(activity)

    /**
     * Each click is followed by 3 s of main-looper clock, so the rewarded-ad flow finishes before
     * the next click.
     */
    private fun earn(times: Int) = repeat(times) {
        activity.findViewById<View>(R.id.btn_earn_points).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
    }

    @Test fun watchingTheRewardedAdStoresAPointAndUnlocksTheFirstTier() {
        earn(1)
        assertEquals(1, prefs.watchedAdCount)
        assertEquals("1", activity.findViewById<TextView>(R.id.current_points_tv).text.toString())
        assertEquals("color", prefs.unlockedItems)
    }

    @Test fun pointsPastATierUnlockTwoItemsOfTheNextAndOnlyTheLastTierGivesVip() {
        val events = Events()
        EventBus.getDefault().register(events)
        earn(7)
        // After 7 points the list ends with two keyboard entries and two widgets; after 10 it ends
        // with widget and two plugins. VIP and premium arrive only with the 30th point.
        assertTrue(prefs.unlockedItems, prefs.unlockedItems.endsWith(";keyboard;keyboard;widget4;widget5"))
        earn(3)
        assertTrue(prefs.unlockedItems, prefs.unlockedItems.endsWith(";widget;plugin5;plugin9"))
        earn(19)
        assertFalse(prefs.isPremiumVIP)
        earn(1)
        EventBus.getDefault().unregister(events)
        assertTrue(prefs.isPremiumVIP)
        assertTrue(prefs.unlockedItems.endsWith(";plugin;premium"))
        // single() also requires that premium was announced exactly once across all 30 points.
        assertTrue(events.all.single() is PremiumChangeEvent)
    }
}

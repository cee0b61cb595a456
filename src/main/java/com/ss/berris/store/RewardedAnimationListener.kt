/*
 * Ends the reward sequence in GoPremiumFreeActivity. It writes the activity's watchedAdCount into
 * the points label, then chains fades with a delay so that the overlay is gone before the caller's
 * continuation runs.
 */
package com.ss.berris.store

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import android.widget.TextView
import com.ss.berries.R

/**
 * After the "+n" overlay has faded in, the points counter is updated, the overlay fades out and
 * then runs.
 */
class RewardedAnimationListener(
    private val rewardText: TextView,
    private val rewardedPointBack: View,
    private val activity: GoPremiumFreeActivity,
    private val rewardPointNumber: TextView,
    private val layout: View,
    private val then: () -> Unit
) : AnimatorListenerAdapter() {

    override fun onAnimationEnd(animation: Animator) {
        // watchedAdCount is read only now, so the label shows the activity's count at the moment
        // the fade-in ends; a missing current_points_tv is skipped.
        activity.findViewById<TextView>(R.id.current_points_tv)?.text = activity.watchedAdCount.toString()
        rewardText.animate().alpha(0f).setDuration(450).start()
        rewardedPointBack.animate().alpha(0f).setDuration(450).start()
        // Timeline: the text and backdrop fade over 450 ms, the whole layout starts fading at 600
        // ms and takes 300 ms, so then runs about 900 ms after this end.
        layout.postDelayed({
            layout.animate().alpha(0f).setDuration(300).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    layout.visibility = View.GONE
                    // The number is cleared and the layout hidden before then runs, so the overlay
                    // is empty and gone when the continuation starts.
                    rewardPointNumber.text = ""
                    then()
                }
            }).start()
        }, 600)
    }
}

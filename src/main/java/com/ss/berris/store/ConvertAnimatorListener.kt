/*
 * Listener on the cover fade of a points tier in GoPremiumFreeActivity. When the fade ends it
 * restyles the row as unlocked, and only after that does it start the tier's progress bar with the
 * given percentage.
 */
package com.ss.berris.store

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ss.arison.views.AutoTypeTextView
import com.ss.berries.R
import com.ss.views.ProgressLineView

/**
 * When a reached tier's cover has faded out, the row turns into its unlocked look.
 */
class ConvertAnimatorListener(
    private val cover: View,
    private val progressLine: ProgressLineView,
    private val percentage: Int,
    private val subTv: AutoTypeTextView,
    private val activity: GoPremiumFreeActivity,
    private val tv: TextView,
    private val icon: ImageView
) : AnimatorListenerAdapter() {

    override fun onAnimationEnd(animation: Animator) {
        // GONE rather than INVISIBLE, so the cover no longer takes space or touches.
        cover.visibility = View.GONE
        tv.setTextColor(activity.resources.getColor(R.color.white))
        subTv.setText(R.string.item_unlock)
        icon.setImageResource(R.drawable.ic_tick)
        progressLine.setUpProgress(percentage)
    }
}

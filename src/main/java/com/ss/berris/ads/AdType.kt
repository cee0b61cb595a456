/*
 * Numbers the places that ask for an ad; typeToId gives every type the same unit except the
 * rewarded premium video.
 */
package com.ss.berris.ads

import android.content.Context

object AdType {
    const val APPLY_THEME = 1
    const val GO_PREMIUM_DIALOG = 2
    const val RESUME_ON_ARIS_PAGE = 3
    const val AD_RATE_US = 4
    const val REWARDED_VIDEO_PREMIUM = 5

    /**
     * The ad unit (Unity placement) of a type: rewarded videos and interstitials.
     */
    @JvmStatic
    fun typeToId(context: Context, type: Int): String = if (type == REWARDED_VIDEO_PREMIUM) "rewardedVideo" else "video"
}

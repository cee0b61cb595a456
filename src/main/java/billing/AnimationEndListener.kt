package billing

import android.animation.AnimatorListenerAdapter

/**
 * The outgoing view needs nothing when its animation ends.
 */
class AnimationEndListener : AnimatorListenerAdapter()

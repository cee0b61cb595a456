/*
 * Hooks into the lifecycle of every activity of the application, from construction until its own
 * activity is destroyed. It logs ub_open_<class> on each resume and ub_stay_<class>_<seconds> on
 * each pause, always with the given activity as context.
 */
package com.ss.berris.analystics

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Reports which screens of the app the user opens and for how long, while the given activity lives.
 */
class UserBehaviorAnalysis(private val activity: Activity) : Application.ActivityLifecycleCallbacks {
    /**
     * Shared by all activities, so a pause measures from the latest resume of any activity;
     * resumed at 10000 ms and paused at 14500 ms reports 4.
     */
    private var resumedAt = 0L

    init {
        activity.application.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityResumed(a: Activity) {
        resumedAt = System.currentTimeMillis()
        Analystics.report(activity, "ub", "open", a.javaClass.simpleName)
    }

    override fun onActivityPaused(a: Activity) {
        val seconds = (System.currentTimeMillis() - resumedAt) / 1000
        Analystics.report(activity, "ub", "stay_${a.javaClass.simpleName}", seconds.toString())
    }

    override fun onActivityDestroyed(a: Activity) {
        if (a === activity) activity.application.unregisterActivityLifecycleCallbacks(this)
    }

    override fun onActivityCreated(a: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(a: Activity) {}
    override fun onActivityStopped(a: Activity) {}
    override fun onActivitySaveInstanceState(a: Activity, outState: Bundle) {}
}

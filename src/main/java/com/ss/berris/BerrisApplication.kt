/*
 * Sets up the app process. Log switches follow debug, test or doger builds, and cloud, settings,
 * ads and Firebase messaging start only in the main process, whose name equals the package name.
 * The application registers itself for activity lifecycle callbacks, logs each event and keeps the
 * last activity seen in each state. On pause it checks again after 500 ms whether the paused
 * activity, or the remote activity inside a proxy, is requesting permission.
 */
package com.ss.berris

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.os.Build
import android.os.Bundle
import android.os.Handler
import com.google.firebase.messaging.FirebaseMessaging
import com.ryg.dynamicload.internal.DLProxyImpl
import com.ryg.utils.DLApkLogger
import com.ss.aris.open.OpenDefaultApplication
import com.ss.berries.BuildConfig
import com.ss.berris.helper.LaunchHelper
import com.ss.berris.impl.Methods
import com.ss.common.Logger
import configs.Setting
import dimension.DimensionHelper
import dimension.FlavorHelper
import indi.shinado.piping.console.IPermissionRequester
import galvinex.com.news.ads.AdSettings

class BerrisApplication : OpenDefaultApplication(), Application.ActivityLifecycleCallbacks {
    private var count: Int = 0
    /**
     * Each field holds the latest activity passed to the matching callback; only onActivityStarted
     * clears another field.
     */
    private var lastCreatedActivity: Activity? = null
    private var lastStartedActivity: Activity? = null
    private var lastResumedActivity: Activity? = null
    private var lastPausedActivity: Activity? = null
    private var lastStoppedActivity: Activity? = null
    private var lastDestroyedActivity: Activity? = null

    override fun onCreate() {
        super.onCreate()

        Methods.DEBUG = BuildConfig.DEBUG

        // All three loggers are switched on when any of debug, test or doger holds, so a release
        // doger build still logs.
        val hasLog = BuildConfig.DEBUG || Methods.isTestVersion() || Methods.isDogerVersion()
        DLApkLogger.isLogEnabled = hasLog
        Logger.shouldLog = hasLog
        com.ss.aris.open.util.Logger.shouldLog = hasLog

        DimensionHelper.onCreate(this)

        val processName = processNameCompat
        log("onCreated: " + processName)

        // A process whose name differs from packageName, or is null because it could not be read,
        // skips this setup, but lifecycle registration below still runs.
        if (packageName == processName) {
            FlavorHelper.initLeanCloud(this)
            Setting.init(this)
            // initiated becomes true inside the AdSettings completion lambda, not at this point.
            AdSettings.init(this) { initiated = true }
            initFirebaseMessaging()
        }

        registerActivityLifecycleCallbacks(this)
    }

    /**
     * Returns the current process name, or null when the reflection route throws.
     */
    val processNameCompat: String?
        get() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return Application.getProcessName()
            }

            // Older platforms: read the process name from ActivityThread via reflection
            try {
                @SuppressLint("PrivateApi") val activityThread = Class.forName("android.app.ActivityThread")
                // Below API 18, currentPackageName is called instead, so the result there is the
                // package name.
                val methodName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) "currentProcessName" else "currentPackageName"

                val getProcessName = activityThread.getDeclaredMethod(methodName)
                // The method is called with a null receiver, as a static method needs. A null
                // result makes the String cast throw, and the catch turns that into a null return.
                return getProcessName.invoke(null) as String
            } catch (ex: Exception) {
            }

            return null
        }

    private fun initFirebaseMessaging() {
        log("start initializing")
        // Requests the registration token with an empty listener; only the notify subscription
        // logs its outcome.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { }

        if (Methods.isTestVersion() || Methods.isDogerVersion()) {
            FirebaseMessaging.getInstance().subscribeToTopic("test2").addOnCompleteListener { }
        }

        FirebaseMessaging.getInstance().subscribeToTopic("notify").addOnCompleteListener { log("subscribe[notify]: " + it.isSuccessful) }

    }

    private fun log(msg: String) {
        Logger.d("BerrisApp", msg)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        log("onActivityCreated: " + activity.javaClass.simpleName)
        lastCreatedActivity = activity
    }

    override fun onActivityStarted(activity: Activity) {
        log("onActivityStarted: " + activity.javaClass.simpleName)
        lastStartedActivity = activity
        // lastStoppedActivity is non-null only between a stop and the next start.
        lastStoppedActivity = null
    }

    override fun onActivityResumed(activity: Activity) {
        log("onActivityResumed: " + activity.javaClass.simpleName)
        lastResumedActivity = activity
    }

    override fun onActivityPaused(activity: Activity) {
        log("onActivityPaused: " + activity.javaClass.simpleName)
        lastPausedActivity = activity

        log("lastStoppedActivity: " + lastStoppedActivity?.javaClass?.simpleName)
        log("lastPausedActivity: " + lastPausedActivity?.javaClass?.simpleName)
        log("lastResumedActivity: " + lastResumedActivity?.javaClass?.simpleName)

        // After 500 ms the activity is checked directly, and then, for a DLProxy, through its
        // remoteActivity; a match in either check returns early with a log.
        Handler().postDelayed({

            if (activity is IPermissionRequester && activity.isRequestingPermission) {
                log("is requesting permission")
                return@postDelayed
            }

            if (activity is DLProxyImpl.DLProxy) {
                // The explicit cast is needed because remoteActivity belongs to another class, so
                // Kotlin cannot smart-cast it after the is check.
                if (activity.remoteActivity is IPermissionRequester && (activity.remoteActivity as IPermissionRequester).isRequestingPermission) {
                    log("is requesting permission")
                    return@postDelayed
                }
            }

        }, 500L)
    }

    /**
     * True only when the default HOME activity belongs to this package; an unresolved home gives
     * false.
     */
    private fun hasSetHomeApp(): Boolean = LaunchHelper(this).isDefaultHomeSet

    override fun onActivityStopped(activity: Activity) {
        log("onActivityStopped: " + activity.javaClass.simpleName)
        lastStoppedActivity = activity
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        log("onActivitySaveInstanceState: " + activity.javaClass.simpleName)
    }

    override fun onActivityDestroyed(activity: Activity) {
        log("onActivityDestroyed: " + activity.javaClass.simpleName)
        lastDestroyedActivity = activity
    }


}

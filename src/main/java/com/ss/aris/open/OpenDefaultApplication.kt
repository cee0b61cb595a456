/*
 * Initialises ActiveAndroid in onCreate, before any activity starts, and keeps an initiated flag
 * that starts false.
 */
package com.ss.aris.open

import android.app.Application
import com.activeandroid.ActiveAndroid

open class OpenDefaultApplication : Application() {
    /** Set once the ad SDKs are initialised. */
    var initiated = false

    override fun onCreate() {
        super.onCreate()
        ActiveAndroid.initialize(this)
    }
}

/*
 * Base for console launchers hosted through DLPlugin. attach takes the proxy activity, every
 * lifecycle method is an empty hook for subclasses, and reset is left to them.
 */
package com.ss.berris

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.ryg.dynamicload.DLPlugin

/**
 * A console launcher run as a plug-in of Home. It is never started by the system: its lifecycle
 * comes from the proxy, so the Activity's own lifecycle is not run. Views are built on `that` and
 * set with that.setContentView.
 */
abstract class BaseBerrisLauncher : Activity(), DLPlugin {

    protected lateinit var that: Activity

    /**
     * ContextWrapper accepts a base context only once, so attach may run only once per instance,
     * and it must run before anything reads the context.
     */
    override fun attach(proxy: Activity) {
        that = proxy
        // Package name, resources and assets come from the proxy.
        attachBaseContext(proxy)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {}

    public override fun onStart() {}

    public override fun onResume() {}

    public override fun onPause() {}

    public override fun onStop() {}

    public override fun onDestroy() {}

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}

    override fun onBackPressed() {}

    /** Restores the console's default look. */
    abstract fun reset()
}

/*
 * A generic container activity. start writes a fragment class name and an argument bundle into the
 * intent, and onCreate instantiates that class by name with those arguments into
 * android.R.id.content. Back presses and image-picker results are routed to whatever fragment sits
 * in that container. It uses the platform android.app.Fragment API, hence the deprecation
 * suppression.
 */
package com.ss.berris.terminal

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.kbeanie.multipicker.api.Picker
import com.ss.common.base.BaseActivity
import com.ss.common.base.BaseFragment

/**
 * Hosts one fragment, named in the intent, in the activity's content frame. Back goes to the
 * fragment first.
 */
@Suppress("DEPRECATION")
class TerminalActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on first creation; after a recreation the fragment manager restores the fragment
        // itself, so adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            val name = intent.getStringExtra(EXTRA_FRAGMENT)
            // Without a fragment name there is nothing to host, so the activity closes at once
            // instead of staying empty.
            if (name == null) {
                finish()
                return
            }
            // The class must be a public android.app.Fragment with a no-argument constructor; a
            // null args extra gives a fragment with no arguments.
            val fragment = Fragment.instantiate(this, name, intent.getBundleExtra(EXTRA_ARGS))
            fragmentManager.beginTransaction().replace(android.R.id.content, fragment).commit()
        }
    }

    override fun onBackPressed() {
        val fragment = fragmentManager.findFragmentById(android.R.id.content)
        // A BaseFragment that returns true has consumed the back press and the activity stays; any
        // other fragment, or false, falls through to the default back handling.
        if (fragment is BaseFragment && fragment.onBackPressed()) {
            return
        }
        super.onBackPressed()
    }

    /** The image picker starts from this activity; its result goes on to the fragment that asked. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the picker's request code is forwarded; other results stop at the activity.
        if (requestCode == Picker.PICK_IMAGE_DEVICE) fragmentManager.findFragmentById(android.R.id.content)?.onActivityResult(requestCode, resultCode, data)
    }

    companion object {
        private const val EXTRA_FRAGMENT = "fragment"
        private const val EXTRA_ARGS = "args"

        @JvmStatic
        fun start(context: Context, fragment: Class<out Fragment>, args: Bundle, flags: Int) {
            val intent = Intent(context, TerminalActivity::class.java)
                    .putExtra(EXTRA_FRAGMENT, fragment.name)
                    .putExtra(EXTRA_ARGS, args)
                    .addFlags(flags)
            // A context that is not an activity, such as the application context, needs NEW_TASK;
            // the caller's own flags are kept alongside it.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}

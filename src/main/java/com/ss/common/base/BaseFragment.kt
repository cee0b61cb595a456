package com.ss.common.base

import android.app.Fragment
import com.ss.common.Logger

@Suppress("DEPRECATION")
open class BaseFragment : Fragment() {

    var destroyed = false

    fun log(msg: String) {
        Logger.d(javaClass.simpleName, msg)
    }

    /**
     * Returns true when the fragment handled the back press itself.
     */
    open fun onBackPressed(): Boolean = false

    override fun onDestroy() {
        destroyed = true
        super.onDestroy()
    }
}

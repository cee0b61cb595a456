/*
 * Stateless shared no-op, so one instance serves every locked tier's progress bar.
 */
package com.ss.berris.store

import com.ss.views.ProgressLineView

/**
 * A locked tier's bar only shows the progress; nothing follows its end.
 */
object ProgressEndCallback : ProgressLineView.OnProgressEndCallback {
    override fun onProgressEnd() {}
}

/*
 * Callback that copies a fixed code string through the fragment's clipboard helper, then shows a
 * short toast.
 */
package com.ss.berris.configs

import android.widget.Toast
import com.ss.berries.R

internal class CopyCodeAction(private val fragment: ConfigurationFragment, private val code: String) : () -> Unit {
    override fun invoke() {
        fragment.copyToClipboard(code)
        Toast.makeText(fragment.context, R.string.copied, Toast.LENGTH_SHORT).show()
    }
}

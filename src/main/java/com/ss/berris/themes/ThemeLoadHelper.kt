/*
 * One analytics call under the "theme_load" category with the caller's source, callable from Java
 * as a static method.
 */
package com.ss.berris.themes

import android.content.Context
import com.ss.berris.analystics.Analystics

object ThemeLoadHelper {

    /**
     * Reports that themes are being loaded from the server, per source.
     */
    @JvmStatic
    fun report(context: Context, from: String) {
        Analystics.report(context, "theme_load", from)
    }
}

/*
 * Exposes a nullable view for the host's long-press config menu.
 */
package com.ss.berris

import android.view.View

interface LongClickable {
    /** A long press on it opens the host's config menu. */
    val longClickableView: View?
}

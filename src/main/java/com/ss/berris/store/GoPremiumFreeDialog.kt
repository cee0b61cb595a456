/*
 * A fixed promo dialog that fills the shared dialog_free_method layout with its own banner, title
 * and text. Every show and every OK tap is reported to analytics under "gpf" with the caller's
 * source.
 */
package com.ss.berris.store

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ss.berries.R
import com.ss.berris.analystics.Analystics

/**
 * Offers earning points for premium; OK opens GoPremiumFreeActivity.
 */
class GoPremiumFreeDialog(context: Context, private val from: String) : Dialog(context, R.style.MGDialog) {

    init {
        setContentView(R.layout.dialog_free_method)
        // Each lookup is null-safe, so a layout missing one of these views still builds the
        // dialog.
        findViewById<ImageView>(R.id.banner)?.setImageResource(R.drawable.free_premium_10)
        findViewById<TextView>(R.id.free_method_title)?.setText(R.string.go_premium_free)
        findViewById<TextView>(R.id.free_method_content)?.setText(R.string.go_premium_free_content_earn_points)
        findViewById<View>(R.id.btn_ok)?.setOnClickListener {
            Analystics.report(context, "gpf", from, "ok")
            GoPremiumFreeActivity.start(context, from)
            dismiss()
        }
        findViewById<View>(R.id.btn_cancel)?.setOnClickListener { dismiss() }
        // Reported in init, so creating the dialog counts as a show even if show() is never
        // called.
        Analystics.report(context, "gpf", from, "show")
    }
}

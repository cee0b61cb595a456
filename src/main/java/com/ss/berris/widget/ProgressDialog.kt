package com.ss.berris.widget

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.ss.berries.R

object ProgressDialog {

    /**
     * Shows a spinner with a title and a message; empty texts are hidden.
     */
    @JvmStatic
    fun show(context: Context?, title: String, msg: String): Dialog {
        val dialog = Dialog(context!!, R.style.MGDialog)
        val pad = (16 * context.resources.displayMetrics.density).toInt()
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.HORIZONTAL
        layout.gravity = Gravity.CENTER_VERTICAL
        layout.setPadding(pad, pad, pad, pad)
        layout.addView(ProgressBar(context))
        val texts = LinearLayout(context)
        texts.orientation = LinearLayout.VERTICAL
        texts.setPadding(pad, 0, 0, 0)
        for (text in listOf(title, msg)) {
            val tv = TextView(context)
            tv.text = text
            tv.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
            texts.addView(tv)
        }
        layout.addView(texts)
        dialog.setContentView(layout)
        dialog.show()
        return dialog
    }
}

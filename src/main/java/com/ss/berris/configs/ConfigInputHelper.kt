/*
 * Shows the dialog first, then fills the title, the hint rows and the initial text from the
 * layout's views. Only the done button calls then, so closing the dialog any other way reports
 * nothing.
 */
package com.ss.berris.configs

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.ss.berries.R

/**
 * Text dialog with one hint line per string resource. The entered text goes to then unchanged
 * before the dialog closes.
 */
class ConfigInputHelper(private val context: Context) {

    fun input(initial: String, titleRes: Int, hintRes: Array<Int>, then: (String) -> Unit) {
        val dialog = Dialog(context, R.style.MGDialog)
        dialog.setContentView(R.layout.dialog_config_text_input)
        dialog.show()

        val hintsLayout = dialog.findViewById<LinearLayout>(R.id.config_input_hints_layout)
        dialog.findViewById<TextView>(R.id.config_input_title).setText(titleRes)
        for (hint in hintRes) {
            // Inflated against hintsLayout to get its layout params but attached by hand; an empty
            // array adds no rows.
            val hintView = LayoutInflater.from(context).inflate(R.layout.layout_config_hint, hintsLayout, false) as TextView
            hintView.setText(hint)
            hintsLayout.addView(hintView)
        }

        val input = dialog.findViewById<EditText>(R.id.config_input_input)
        // The field starts with initial, so confirming without edits returns initial as it was.
        input.setText(initial)

        dialog.findViewById<View>(R.id.config_input_btn_done).setOnClickListener {
            then(input.text.toString())
            dialog.dismiss()
        }
    }
}

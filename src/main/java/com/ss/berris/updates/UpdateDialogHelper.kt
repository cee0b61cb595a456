package com.ss.berris.updates

import android.content.Context
import android.view.ContextThemeWrapper
import androidx.appcompat.app.AlertDialog

class UpdateDialogHelper {

    companion object {
        fun getDialogBuilder(context: Context, title: String, msg: String): AlertDialog.Builder {
            return AlertDialog.Builder(ContextThemeWrapper(context, androidx.appcompat.R.style.Theme_AppCompat_Dialog))
                    .setTitle(title)
                    .setMessage(msg)
        }
    }
}

package com.ss.common.util.share

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore

/**
 * Shares a text, with an optional image, through the system chooser.
 */
class ShareMenu(private val context: Context?, private val text: String) {

    private var bitmap: Bitmap? = null
    private var listener: ShareListener? = null

    fun setBitmap(bitmap: Bitmap?): ShareMenu {
        this.bitmap = bitmap
        return this
    }

    fun setListener(listener: ShareListener): ShareMenu {
        this.listener = listener
        return this
    }

    fun show() {
        val ctx = context ?: return
        val intent = Intent(Intent.ACTION_SEND)
        intent.putExtra(Intent.EXTRA_TEXT, text)
        val image = bitmap?.let { imageUri(ctx, it) }
        val type = if (image != null) {
            intent.type = "image/*"
            intent.putExtra(Intent.EXTRA_STREAM, image)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            "image"
        } else {
            intent.type = "text/plain"
            "text"
        }
        val chooser = Intent.createChooser(intent, null)
        if (ctx !is Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(chooser)
        listener?.onShared(type)
    }

    @Suppress("DEPRECATION")
    private fun imageUri(ctx: Context, bm: Bitmap): Uri? = try {
        MediaStore.Images.Media.insertImage(ctx.contentResolver, bm, "share", null)?.let { Uri.parse(it) }
    } catch (e: Exception) {
        null
    }

    interface ShareListener {
        fun onShared(type: String)
    }
}

/*
 * Builds its form in code, three fields and a button in a scrolling column, and prefills the
 * settings field from the clipboard. On upload it validates through a throwaway Theme2 and then
 * sends a LeanCloudObject row. The button is disabled while the save is in flight and enabled
 * again on failure, and success closes the screen.
 */
package com.ss.berris.themes

import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import com.ss.berries.R
import com.ss.berris.saas.LeanCloudObject
import com.ss.common.base.BaseActivity
import indi.shinado.piping.saas.ISucceedCallback
import org.json.JSONObject

/**
 * Uploads the current theme to the server (test and doger builds only): the settings JSON that the
 * configuration screen copied to the clipboard, with a typed id and name, into "Themes", or into
 * "TestThemes" when "isTestServer" is set. The theme's wallpaper is its preview.
 */
class UploadThemeActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The table is fixed once at creation from the intent extra, so a given screen always
        // writes to the same table.
        val table = if (intent.getBooleanExtra("isTestServer", false)) "TestThemes" else "Themes"
        val sId = EditText(this).apply { hint = "sId"; inputType = InputType.TYPE_CLASS_NUMBER }
        val name = EditText(this).apply { hint = "name" }
        val configs = EditText(this)
        // Prefilled once at creation from the first clip item only; a clip without text gives
        // null, which the field shows as empty.
        val clip = (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip
        if (clip != null && clip.itemCount > 0) configs.setText(clip.getItemAt(0).text)
        val upload = Button(this).apply { setText(R.string.upload) }
        val form = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        listOf(sId, name, configs, upload).forEach { form.addView(it) }
        setContentView(ScrollView(this).apply { addView(form) })

        upload.setOnClickListener {
            val theme = Theme2()
            // Empty, non-numeric or overflowing input becomes 0, which isValid rejects, so no row
            // with sId 0 is sent.
            theme.sId = sId.text.toString().toIntOrNull() ?: 0
            theme.configs = configs.text.toString()
            // The Theme2 is never saved locally; it is used only for this check.
            if (!theme.isValid) {
                Toast.makeText(this, R.string.failed, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Cannot throw here because isValid has just parsed the same string as an object. A
            // missing wallpaper key gives an empty string, which is still sent as preview and
            // previewUrl, since only null values are skipped.
            val wallpaper = JSONObject(theme.configs).optString("wallpaper")
            val obj = LeanCloudObject()
            obj.setName(table)
            obj.put("sId", theme.sId)
            obj.put("name", name.text.toString())
            obj.put("configs", theme.configs)
            obj.put("preview", wallpaper)
            obj.put("previewUrl", wallpaper)
            upload.isEnabled = false
            // Only the one-argument callbacks are overridden; LeanCloudObject delivers both of
            // them on the main thread, so the button and the toasts are touched without extra
            // posting.
            obj.save(object : ISucceedCallback {
                override fun onSucceed(key: String?) {
                    Toast.makeText(this@UploadThemeActivity, R.string.success, Toast.LENGTH_SHORT).show()
                    finish()
                }

                override fun onFail(msg: String?) {
                    upload.isEnabled = true
                    Toast.makeText(this@UploadThemeActivity, R.string.failed, Toast.LENGTH_SHORT).show()
                }
            })
        }
    }
}

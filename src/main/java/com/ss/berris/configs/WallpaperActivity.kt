/*
 * Lets the user set the wallpaper for this app either as a solid color from a color picker or as
 * an image, picked from storage or handed to the system's wallpaper chooser depending on
 * DimensionHelper. The choice is saved in BerrisPreference under the app's package name, either as
 * a color integer written as a string or as a URI string, and announced with a
 * WallpaperSelectedEvent on the default EventBus. Image picking needs a fixed order: a storage
 * permission request, then the picker once both permissions are granted, then onActivityResult
 * passing the picker's result back to imagePicker, which finally calls the callback set in
 * doPickImage. Subclasses can override the preview hooks to show colors live while the picker is
 * open.
 */
package com.ss.berris.configs

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import com.flask.colorpicker.builder.ColorPickerDialogBuilder
import com.kbeanie.multipicker.api.ImagePicker
import com.kbeanie.multipicker.api.Picker
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback
import com.kbeanie.multipicker.api.entity.ChosenImage
import com.kbeanie.multipicker.core.ImagePickerImpl
import com.ss.aris.open.console.functionality.ISelectWallpaper
import com.ss.arison.configs.WallpaperSelectedEvent
import com.ss.berris.analystics.Analystics
import com.ss.berris.home.BaseHome
import com.ss.berris.home.BerrisContextThemeWrapper
import com.ss.berris.impl.BerrisPreference
import com.ss.berries.R
import com.ss.common.base.BaseActivity
import dimension.DimensionHelper
import org.greenrobot.eventbus.EventBus

open class WallpaperActivity : BaseActivity(), ISelectWallpaper {
    /**
     * Request code that ties onRequestPermissionsResult back to the request made in pickImage.
     */
    val MY_PERMISSIONS_REQUEST = 1203
    lateinit var bPref: BerrisPreference

    lateinit var imagePicker: ImagePickerImpl
    /**
     * Key under which the wallpaper is stored; set to this app's package name in onCreate.
     */
    lateinit var currentPkg: String

    /**
     * bPref, currentPkg and imagePicker are lateinit and are only set here, so no wallpaper method
     * may run before onCreate.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bPref = BerrisPreference(this)
        currentPkg = packageName

        imagePicker = ImagePicker(this)

        imagePicker.shouldGenerateMetadata(false)
        imagePicker.shouldGenerateThumbnails(false)
    }
    override fun selectWallpaper() {
        chooseWallpaper()
    }

    /**
     * Called on every color change while the picker is open; empty here, for subclasses to preview
     * the color.
     */
    open fun previewWallpaperColor(color: Int) {

    }

    /**
     * Runs when the color dialog closes for any reason, whether OK, cancel or outside tap.
     */
    open fun finishPreviewWallpaperColor() {

    }

    private fun pickColor() {
        val current = try {
            bPref.getWallpaper(currentPkg)?.toInt() ?: Color.WHITE
        } catch (e: Exception) {
            Color.WHITE
        }

        try {
            val builder = ColorPickerDialogBuilder.with(this)
                    .initialColor(current)
                    .setOnColorChangedListener { previewWallpaperColor(it) }
                    .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
                    .setPositiveButton(R.string.ok) { dialog, selectedColor, _ ->
                        bPref.setWallpaper(currentPkg, selectedColor.toString())
                        EventBus.getDefault().post(WallpaperSelectedEvent(selectedColor.toString()))

                        dialog.dismiss()
                    }
            val dialog = builder.build()
            dialog.show()
            // The listener is attached after show(); it still fires on the later dismiss.
            dialog.setOnDismissListener {
                finishPreviewWallpaperColor()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Failed", Toast.LENGTH_SHORT).show()
        }

    }

    private fun doPickImage() {
        imagePicker.setImagePickerCallback(object : ImagePickerCallback {
            override fun onImagesChosen(list: List<ChosenImage>?) {
                if (!list.isNullOrEmpty()) {
                    // Only the first chosen image is used.
                    val path = list[0].originalPath
                    if (!path.isNullOrEmpty()) {

                        val wpPath = if (!path.contains("://")) {
                            "file://$path"
                        } else {
                            path
                        }
                        bPref.setWallpaper(currentPkg, wpPath)
                        EventBus.getDefault().post(WallpaperSelectedEvent(wpPath))
                    }
                }
            }

            // Picker errors are ignored, leaving the stored wallpaper unchanged.
            override fun onError(message: String?) {
            }
        })

        imagePicker.shouldGenerateMetadata(false)
        imagePicker.shouldGenerateThumbnails(false)
        imagePicker.pickImage()
    }

    private fun chooseSystemWallpaper() {
        val intent = Intent(Intent.ACTION_SET_WALLPAPER)
        val title = "Select Wallpaper"
        val chooser = Intent.createChooser(intent, title)
        startActivity(chooser)
    }

    private fun chooseWallpaper() {
        // This branch offers the system wallpaper chooser in place of the file picker; both
        // branches offer the color picker.
        if (DimensionHelper.useSystemWallpaper()) {
            Analystics.report(this, "wpp", "select")

            // When this activity is a BaseHome, the dialog builder gets a
            // BerrisContextThemeWrapper around it; otherwise it uses the style directly.
            val builder = if (this is BaseHome)
                AlertDialog.Builder(BerrisContextThemeWrapper(this, R.style.MGDialog))
            else
                AlertDialog.Builder(this, R.style.MGDialog)
            val dialog = builder.setView(R.layout.dialog_choose_system_wallpaper).show()
            // Safe calls skip a button the layout does not contain.
            dialog.findViewById<View>(R.id.btn_from_system)?.setOnClickListener {
                chooseSystemWallpaper()
                dialog.dismiss()
            }
            dialog.findViewById<View>(R.id.btn_from_plate)?.setOnClickListener {
                pickColor()
                dialog.dismiss()
            }
            dialog.findViewById<View>(R.id.btn_dismiss)?.setOnClickListener {
                dialog.dismiss()
            }
        } else {
            val builder = if (this is BaseHome)
                AlertDialog.Builder(BerrisContextThemeWrapper(this, R.style.MGDialog))
            else
                AlertDialog.Builder(this, R.style.MGDialog)
            val dialog = builder
                    .setView(R.layout.dialog_choose_wallpaper).show()
            dialog.findViewById<View>(R.id.btn_from_file)?.setOnClickListener {
                pickImage()
                dialog.dismiss()
            }
            dialog.findViewById<View>(R.id.btn_from_plate)?.setOnClickListener {
                pickColor()
                dialog.dismiss()
            }
            dialog.findViewById<View>(R.id.btn_dismiss)?.setOnClickListener {
                dialog.dismiss()
            }
        }
    }


    private fun pickImage() {
        // The picker is not opened here; it opens only from onRequestPermissionsResult after both
        // permissions are granted.
        ActivityCompat.requestPermissions(this,
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                MY_PERMISSIONS_REQUEST)

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            MY_PERMISSIONS_REQUEST -> {

                // Both results must be granted; an empty array, as on a cancelled request, or any
                // denial means nothing happens.
                if (grantResults.size == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    doPickImage()
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Hands the result back to the picker library, which in turn calls the
            // ImagePickerCallback; without this, onImagesChosen never runs.
            Picker.PICK_IMAGE_DEVICE -> {
                imagePicker.submit(data)
            }
        }
    }
}

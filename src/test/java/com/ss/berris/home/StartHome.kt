/*
 * Boots Home with native graphics on a fixed screen configuration, collects the visible texts,
 * then measures, lays out and draws the decor view into a bitmap that is written as a PNG. texts()
 * is shared with HomeTest and returns visible text in tree order.
 */
package com.ss.berris.home

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/** The README's start command: runs BerrisApplication and Home, prints the texts on screen, saves target/home.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartHome {

    @Test
    fun start() {
        val home = Robolectric.buildActivity(Home::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        val root = home.window.decorView
        texts(root).forEach { println("screen: $it") }
        // 720 by 1280 pixels is the configured 360 by 640 dp at the xhdpi factor of 2; the
        // explicit measure and layout give the tree that size before it is drawn.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 720, 1280)
        val bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/home.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved ${png.absolutePath}")
    }

    companion object {
        /**
         * Only TextViews that are shown contribute, so hidden text is skipped, and other leaf
         * views yield nothing.
         */
        fun texts(view: View): List<String> = when (view) {
            is TextView -> if (view.isShown) listOf(view.text.toString()) else listOf()
            is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> listOf()
        }
    }
}

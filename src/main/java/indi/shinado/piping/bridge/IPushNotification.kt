/*
 * Shows a push message's text, link and optional image, with onClick as the click handler.
 */
package indi.shinado.piping.bridge

import android.graphics.Bitmap

interface IPushNotification {
    fun displayNotification(title: String?, body: String?, link: String?, action: Int, image: Bitmap?, onClick: () -> Unit)
}

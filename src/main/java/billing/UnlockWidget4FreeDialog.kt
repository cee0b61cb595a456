/*
 * Shows a dialog that offers one of two free routes, setting this app as default home or earning
 * points, with texts chosen by method and by the from tag. Showing the dialog, pressing OK and
 * pressing cancel are each logged under from, with the method name as prefix. OK sets status to
 * GO_EARN_POINTS before dismissing, and the dismiss listener then passes that status to the
 * callback given to setOnDismissCallback. Cancel, or any other dismissal, passes NONE.
 */
package billing

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ss.berries.R
import com.ss.berris.helper.LaunchHelper
import com.ss.berris.impl.BerrisPreference
import com.ss.berris.store.GoPremiumFreeActivity
import indi.shinado.piping.bridge.IConfigBridge

class UnlockWidget4FreeDialog(context: Activity, val from: String, val method: Int) : Dialog(context, R.style.MGDialog) {
    companion object {
        /**
         * Every branch here treats any method value other than 0 like METHOD_EARN_POINTS.
         */
        val METHOD_SET_DEFAULT_HOME = 0
        val METHOD_EARN_POINTS = 1
    }

    private var status = IConfigBridge.Status.NONE
    private var onDismissCallback: (IConfigBridge.Status?) -> Unit = { }

    /**
     * Returns this so calls can be chained, e.g. UnlockWidget4FreeDialog(a, f,
     * 1).setOnDismissCallback { ... }.show().
     */
    fun setOnDismissCallback(callback: (IConfigBridge.Status?) -> Unit): UnlockWidget4FreeDialog {
        onDismissCallback = callback
        return this
    }

    init {
        setContentView(R.layout.dialog_free_method)
        PurchaseAnalystics.log(context, from, methodToName() + "_show")
        if (method == METHOD_SET_DEFAULT_HOME) {
            findViewById<TextView>(R.id.free_method_content).text = context.getString(R.string.unlock_widget_for_free_set_default_home, context.getString(R.string.app_name))
        } else {
            // On the earn-points route, only a from of "config" or "applyTheme" gets the premium
            // banner and go-premium texts; any other source keeps the layout's banner and shows
            // widget-unlock texts.
            if (from == "config" || from == "applyTheme") {
                findViewById<ImageView>(R.id.banner).setImageResource(R.drawable.free_premium_10)
                findViewById<TextView>(R.id.free_method_title).setText(R.string.go_premium_free)
                findViewById<TextView>(R.id.free_method_content).setText(R.string.go_premium_free_content_earn_points)
            } else {
                findViewById<TextView>(R.id.free_method_title).setText(R.string.unlock_widget)
                findViewById<TextView>(R.id.free_method_content).setText(R.string.unlock_widget_for_free_earn_points)
            }
        }


        findViewById<View>(R.id.btn_ok).setOnClickListener {
            PurchaseAnalystics.log(context, from, methodToName() + "_ok")
            if (method == METHOD_SET_DEFAULT_HOME) {
                // The flag is stored before the app leaves for the system home settings screen.
                BerrisPreference(context).setUnlockWidgetIfDefaultLauncherSet(true)
                LaunchHelper(context).launchHomeSettings()
            } else {
                GoPremiumFreeActivity.start(context, "config")
            }
            status = IConfigBridge.Status.GO_EARN_POINTS
            dismiss()
        }
        findViewById<View>(R.id.btn_cancel).setOnClickListener {
            PurchaseAnalystics.log(context, from, methodToName() + "_cancel")
            this.dismiss()
        }
        setOnDismissListener(DismissListener())
    }

    private inner class DismissListener : DialogInterface.OnDismissListener {
        override fun onDismiss(dialog: DialogInterface) {
            onDismissCallback.invoke(status)
        }
    }

    private fun methodToName(): String {
        return if (method == METHOD_SET_DEFAULT_HOME) {
            "set_default"
        } else "earn_points"
    }
}

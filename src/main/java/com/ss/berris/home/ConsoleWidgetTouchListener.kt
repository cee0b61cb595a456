/*
 * Handles taps in the console-widget list of SelectConsoleWidgetV1Dialog. Each tap is reported,
 * then checked with the dialog's isFree. A free widget is applied at once; a paid one goes through
 * the dialog's premium flow first. Applying stores the widget id, posts
 * ConsoleWidgetIdChangedEvent and closes the optional dialog d.
 */
package com.ss.berris.home

import android.app.Dialog
import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.ss.arison.configs.ConsoleWidgetIdChangedEvent
import com.ss.arison.widgets.ConsoleWidget
import indi.shinado.piping.config.InternalConfigs
import org.greenrobot.eventbus.EventBus

/**
 * A tapped widget is applied at once when free; otherwise after the premium flow unlocks it.
 */
class ConsoleWidgetTouchListener(private val d: Dialog?, private val dialog: SelectConsoleWidgetV1Dialog) : OnItemClickListener() {

    override fun onSimpleItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        // Silently ignores a position whose item is missing or is not a ConsoleWidget.
        val widget = adapter.getItem(position) as? ConsoleWidget ?: return
        dialog.report("click", "${widget.id}")
        if (dialog.isFree(widget)) {
            apply(widget)
        } else {
            // Only a true result applies the widget; false leaves the dialog open with nothing
            // stored.
            dialog.goPremium("previewWidget") { unlocked -> if (unlocked) apply(widget) }
        }
    }

    private fun apply(widget: ConsoleWidget) {
        // The id is stored before the event is posted, so subscribers that read InternalConfigs
        // see the new id.
        InternalConfigs(dialog.home).setConsoleWidgetId(widget.id)
        EventBus.getDefault().post(ConsoleWidgetIdChangedEvent(widget.id))
        // d may be null, in which case nothing is dismissed.
        d?.dismiss()
    }
}

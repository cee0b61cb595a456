/*
 * Process-wide fan-out: each event goes to every added FireAnalystics in order, and to none when
 * nothing was added. The overloads join their parts with underscores, so (ub, open, Home) logs
 * ub_open_Home.
 */
package com.ss.berris.analystics

import android.content.Context
import configs.FireAnalystics

/**
 * Forwards every event to the registered analytics.
 */
object Analystics {
    private val analystics = ArrayList<FireAnalystics>()

    @JvmStatic
    fun addAnalystics(analystic: FireAnalystics) {
        analystics.add(analystic)
    }

    @JvmStatic
    fun report(context: Context?, event: String) = analystics.forEach { it.logEvent(context, event) }

    @JvmStatic
    fun report(context: Context?, category: String, action: String) = report(context, "${category}_$action")

    @JvmStatic
    fun report(context: Context?, category: String, key: String, value: String) = report(context, "${category}_${key}_$value")
}

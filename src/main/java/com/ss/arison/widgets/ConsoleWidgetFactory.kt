/*
 * Lists the console widgets in a fixed order. Each call returns a new mutable list, and ids are
 * not positions, since ids 1 and 6 are not in the list.
 */
package com.ss.arison.widgets

import com.ss.berries.R

object ConsoleWidgetFactory {

    /** Ids as in TutorialSelectWidgetsDialog and GoPremiumFreeActivity. */
    @JvmStatic
    fun getAll(): ArrayList<ConsoleWidget> = arrayListOf(
            ConsoleWidget(0, R.drawable.c_widget_coding),
            ConsoleWidget(2, R.drawable.c_widget_matrix),
            ConsoleWidget(3, R.drawable.c_widget_map),
            ConsoleWidget(4, R.drawable.c_widget_notification),
            ConsoleWidget(5, R.drawable.c_widget_ironman),
            ConsoleWidget(7, R.drawable.c_widget_ironman2),
            ConsoleWidget(8, R.drawable.world_map1),
            ConsoleWidget(9, R.drawable.world_map2),
            ConsoleWidget(10, R.drawable.world_map4))
}

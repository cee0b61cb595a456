package com.ss.berris.home

/** Closes the plugin dialog once a theme from its list is applied: the same as for the widget dialog. */
typealias PluginThemeCallback = WidgetThemeCallback

package com.ss.arison.plugins

/** Posted when the plugin of a console slot was stored. */
class PluginChangedEvent(val slot: Int, val id: Int)

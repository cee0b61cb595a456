package com.ss.berris.configs

/**
 * Row of HomeConfigDialog. An empty config key means the row is never locked.
 */
class HomeConfig(val icon: Int, val label: Int, val config: String = "")

package com.ss.arison.configs

/** value: a colour as a decimal int string or an image URI. */
class WallpaperSelectedEvent(val value: String)

package com.ss.arison.configs

/** serverId: the newest theme's server object id (Theme2.serverId). */
class HasNewThemeEvent(val serverId: String?, val previewUrl: String?)

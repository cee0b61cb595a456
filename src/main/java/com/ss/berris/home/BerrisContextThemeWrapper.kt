package com.ss.berris.home

import android.content.Context
import android.view.ContextThemeWrapper

/**
 * Home's context with a dialog style applied on top of its theme.
 */
class BerrisContextThemeWrapper(base: Context, themeResId: Int) : ContextThemeWrapper(base, themeResId)

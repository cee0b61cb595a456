package com.ss.berris.themes

import android.os.Bundle
import com.ss.common.base.BaseActivity

/**
 * Uploads the current theme to the server (test and doger builds only).
 */
class UploadThemeActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        TODO("Themes from the server: preload, store, apply, daily themes, sync")
    }
}

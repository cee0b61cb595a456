package com.ss.common.base

import androidx.appcompat.app.AppCompatActivity
import com.ss.common.Logger

open class BaseActivity : AppCompatActivity() {

    open fun log(msg: String) {
        Logger.d(javaClass.simpleName, msg)
    }
}

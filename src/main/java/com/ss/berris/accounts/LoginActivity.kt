package com.ss.berris.accounts

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.ss.common.base.BaseActivity

/**
 * Signs an address in against the server's Users table; posts UserLoginEvent.
 */
class LoginActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        TODO("Premium: purchase dialog, earning points, free methods, login and redeem")
    }

    companion object {
        fun start(context: Context?) {
            context?.startActivity(Intent(context, LoginActivity::class.java))
        }

        fun start(context: Context, titleRes: Int, contentRes: Int) {
            context.startActivity(Intent(context, LoginActivity::class.java)
                .putExtra("title", titleRes).putExtra("content", contentRes))
        }
    }
}

package com.ss.berris.accounts

import android.content.Context

/**
 * Redeems a premium code against the server.
 */
class RedeemPremiumHelper(private val context: Context) {

    fun begin(then: () -> Unit) {
        TODO("Premium: purchase dialog, earning points, free methods, login and redeem")
    }

    fun redeem(code: String) {
        TODO("Premium: purchase dialog, earning points, free methods, login and redeem")
    }

    fun end() {}
}

/*
 * The host implements these calls and answers asynchronously through the lambdas passed in, so a
 * result is not ready when a call returns.
 */
package indi.shinado.piping.bridge

import android.view.View
import android.view.ViewGroup

/**
 * Promotions a console theme can show through its host: campaigns, theme lists and rating.
 */
interface ICampaignBridge {

    fun displayCampaign(parent: ViewGroup, key: String, from: String, type: Int, onSucceed: () -> Unit, onFailed: () -> Unit, onClicked: () -> Unit)

    fun displayThemes(from: String, view: View, then: (Boolean) -> Unit)

    fun displayThemes(from: String)

    /**
     * In the tests, direct = true opens the store page at once, while false shows a dialog whose
     * dismissal answers false.
     */
    fun rateUs(direct: Boolean, then: (Boolean) -> Unit)
}

/*
 * Takes a code from a one-field dialog or from a direct call, queries the RedeemCodes rows holding
 * it, and writes the first unused row back as used with the signed-in user's id. Only after that
 * save succeeds does it store VIP, post PremiumChangeEvent and run then. Whichever dialog is up,
 * input or progress, sits in open. end() closes that dialog and sets ended, which every server
 * callback checks before it touches the UI or the preference.
 */
package com.ss.berris.accounts

import android.app.Dialog
import android.content.Context
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import cn.leancloud.AVException
import cn.leancloud.AVObject
import com.ss.berries.R
import com.ss.berris.billings.PremiumChangeEvent
import com.ss.berris.impl.BerrisPreference
import com.ss.berris.saas.LeanCloudObject
import com.ss.berris.widget.ProgressDialog
import indi.shinado.piping.account.UserManager
import indi.shinado.piping.saas.IFoundCallback
import indi.shinado.piping.saas.ISucceedCallback
import indi.shinado.piping.saas.Query
import org.greenrobot.eventbus.EventBus

/**
 * Redeems a premium code against the server's RedeemCodes (code, used): an unused code is marked
 * used, then VIP is stored; others are refused.
 */
class RedeemPremiumHelper(private val context: Context) {
    /**
     * Holds only the last dialog shown: redeem replaces the input dialog with the progress one, so
     * end() closes the progress dialog from then on.
     */
    private var open: Dialog? = null
    /**
     * Never cleared once end() sets it.
     */
    private var ended = false

    /**
     * Asks the code; then runs once it was redeemed.
     */
    fun begin(then: () -> Unit) {
        val input = EditText(context)
        input.setHint(R.string.premium_code)
        input.setSingleLine()
        // The text is trimmed, so surrounding spaces never reach the query.
        open = AlertDialog.Builder(context, R.style.Base_Theme_AppCompat_Dialog).setTitle(R.string.redeem).setView(input)
            .setPositiveButton(R.string.redeem) { _, _ -> redeem(input.text.toString().trim(), then) }
            .setNegativeButton(R.string.cancel, null).show()
    }

    fun redeem(code: String) = redeem(code) {}

    private fun redeem(code: String, then: () -> Unit) {
        if (code.isEmpty()) return toast(R.string.redeem_code_invalid)
        val progress = ProgressDialog.show(context, context.getString(R.string.loading), context.getString(R.string.please_wait))
        open = progress
        Query(TABLE).equalTo("code", code).find(object : IFoundCallback {
            override fun done(list: MutableList<AVObject>?, e: AVException?) {
                if (ended) return
                // With duplicate rows for one code the first unused one wins, so rows [used,
                // unused] still redeem once.
                val row = list?.firstOrNull { !it.getBoolean("used") }
                if (row == null) {
                    progress.dismiss()
                    // A returned list, whether empty or all used, and a not-found error both mean
                    // an invalid code; any other error, with no list, shows the general failure.
                    return toast(if (list != null || e?.code == AVException.OBJECT_NOT_FOUND) R.string.redeem_code_invalid else R.string.failed)
                }
                val obj = LeanCloudObject()
                obj.name = TABLE
                // Updates the found row by its objectId rather than adding a row; uId is empty
                // when nobody is signed in.
                obj.objectId = row.objectId
                obj.put("used", true)
                obj.put("uId", UserManager(context).user?.id ?: "")
                obj.save(object : ISucceedCallback {
                    override fun onSucceed(key: String?) {
                        if (ended) return
                        progress.dismiss()
                        // Stored before the event is posted, so a subscriber that reads the
                        // preference already sees VIP.
                        BerrisPreference(context).isPremiumVIP = true
                        EventBus.getDefault().post(PremiumChangeEvent(true))
                        toast(R.string.success)
                        then()
                    }

                    override fun onFail(msg: String?) {
                        if (ended) return
                        progress.dismiss()
                        toast(R.string.failed)
                    }
                })
            }
        })
    }

    private fun toast(res: Int) = Toast.makeText(context, res, Toast.LENGTH_LONG).show()

    /**
     * Closes what is open; answers arriving later are ignored.
     */
    fun end() {
        ended = true
        open?.dismiss()
        open = null
    }

    companion object {
        const val TABLE = "RedeemCodes"
    }
}

/*
 * Builds its form in code: optional title and content texts from intent extras, an address field
 * and a login button. A click validates the address and then queries Users by email. An existing
 * row signs in with its stored fields, while a missing one is registered as a new row first.
 * Signing in stores the user in UserManager, posts UserLoginEvent and finishes; leaving without a
 * user posts UserLoginEvent(null) from onDestroy.
 */
package com.ss.berris.accounts

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.util.Patterns
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import cn.leancloud.AVException
import cn.leancloud.AVObject
import com.ss.berries.R
import com.ss.berris.saas.LeanCloudObject
import com.ss.common.base.BaseActivity
import indi.shinado.piping.account.UserInfo
import indi.shinado.piping.account.UserLoginEvent
import indi.shinado.piping.account.UserManager
import indi.shinado.piping.saas.IFoundCallback
import indi.shinado.piping.saas.ISucceedCallback
import indi.shinado.piping.saas.Query
import org.greenrobot.eventbus.EventBus
import java.util.UUID

/**
 * Signs an address in against the server's Users table; posts UserLoginEvent (null when left
 * without signing in).
 */
class LoginActivity : BaseActivity() {

    private var user: UserInfo? = null
    private lateinit var email: EditText
    private lateinit var button: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 16 dp converted to pixels, so 32 px at density 2.
        val pad = (16 * resources.displayMetrics.density).toInt()
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.setPadding(pad, pad, pad, pad)
        for (res in intArrayOf(intent.getIntExtra("title", 0), intent.getIntExtra("content", 0))) {
            // A missing extra reads as 0 and adds no text, so the plain start(context) shows only
            // the field and the button.
            if (res != 0) layout.addView(TextView(this).apply { setText(res) })
        }
        email = EditText(this)
        email.id = R.id.email_input
        email.setHint(R.string.x)
        email.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        layout.addView(email)
        button = Button(this)
        button.id = R.id.btn_go
        button.setText(R.string.login)
        button.setOnClickListener { signIn(email.text.toString().trim()) }
        layout.addView(button)
        setContentView(layout)
    }

    private fun signIn(address: String) {
        if (!Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
            email.error = getString(R.string.x)
            return
        }
        // Stays disabled while the request runs. Only failed() enables it again, since a
        // successful sign-in finishes the screen.
        button.isEnabled = false
        Query("Users").equalTo("email", address).find(object : IFoundCallback {
            override fun done(list: MutableList<AVObject>?, e: AVException?) {
                val row = list?.firstOrNull()
                // The order of these cases matters. A found row signs in; an empty list, or an
                // OBJECT_NOT_FOUND error with no list, means a new address and registers it; any
                // other error fails.
                when {
                    row != null -> signedIn(UserInfo().apply {
                        id = row.objectId
                        nickName = row.getString("nickName")
                        configs = row.getString("configs")
                        isVIPPremium = row.getBoolean("isVIP")
                        isPremium = row.getBoolean("isPremium")
                        invitationCode = row.getString("invitationCode")
                    }, address)
                    list != null || e?.code == AVException.OBJECT_NOT_FOUND -> register(address)
                    else -> failed()
                }
            }
        })
    }

    private fun register(address: String) {
        val obj = LeanCloudObject()
        obj.name = "Users"
        obj.put("email", address)
        obj.put("packageName", packageName)
        // A new user gets an invitation code, kept on the row for later sign-ins.
        val code = UUID.randomUUID().toString().substring(0, 8).uppercase()
        obj.put("invitationCode", code)
        obj.save(object : ISucceedCallback {
            // The saved row's key becomes the user id. Only the code is known locally, so the
            // other fields stay unset apart from what signedIn fills in.
            override fun onSucceed(key: String?) = signedIn(UserInfo().apply { id = key; invitationCode = code }, address)

            override fun onFail(msg: String?) = failed()
        })
    }

    private fun failed() {
        button.isEnabled = true
        Toast.makeText(this, R.string.failed, Toast.LENGTH_SHORT).show()
    }

    private fun signedIn(info: UserInfo, address: String) {
        info.email = address
        info.packageName = packageName
        // A new user, or a row without a nickName, gets the part of the address before the '@'.
        if (info.nickName == null) info.nickName = address.substringBefore('@')
        user = info
        UserManager(this).user = info
        EventBus.getDefault().post(UserLoginEvent(info))
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // isFinishing tells leaving the screen apart from a configuration change. A back press
        // without signing in still notifies waiting listeners, with null.
        if (isFinishing && user == null) EventBus.getDefault().post(UserLoginEvent(null))
    }

    companion object {
        fun start(context: Context?) {
            // A null context starts nothing.
            context?.startActivity(Intent(context, LoginActivity::class.java))
        }

        fun start(context: Context, titleRes: Int, contentRes: Int) {
            context.startActivity(Intent(context, LoginActivity::class.java)
                .putExtra("title", titleRes).putExtra("content", contentRes))
        }
    }
}

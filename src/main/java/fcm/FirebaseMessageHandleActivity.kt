/*
 * A push message's payload is packed by getIntent into extras of an intent for this activity.
 * onCreate forwards every extra unchanged to Home, in a new task, and finishes without setting any
 * content of its own. Home does all the reading of the extras; this activity keeps no state.
 */
package fcm

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.ss.berris.home.Home

/**
 * Opens Home with the push message's action as "flag" and its extras, then closes.
 */
class FirebaseMessageHandleActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val home = Intent(this, Home::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // With no extras, Home starts without any.
        intent.extras?.let { home.putExtras(it) }
        startActivity(home)
        finish()
    }

    /**
     * getIntent falls back to themeId 0 when id is null or is not a number once "th_" is removed;
     * e.g. "th_12" gives 12 and "news" gives 0.
     */
    companion object {
        /**
         * A theme message's id "th_<sId>" also gives the "themeId" extra.
         */
        fun getIntent(context: Context, payload: FcmPayload): Intent =
            Intent(context, FirebaseMessageHandleActivity::class.java)
                .putExtra("flag", payload.action)
                .putExtra("id", payload.id)
                .putExtra("link", payload.link)
                .putExtra("themeId", payload.id?.removePrefix("th_")?.toIntOrNull() ?: 0)
    }
}

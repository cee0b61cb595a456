/*
 * Keeps at most one signed-in user, as a JSON string under "user" in the private "user_manager"
 * preferences. setUser writes through UserInfo.toJson and getUser parses with UserInfo.fromJson,
 * so both share one format. Passing null to setUser removes the entry.
 */
package indi.shinado.piping.account;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class UserManager {
    private static final String KEY_USER = "user";
    private final SharedPreferences prefs;

    public UserManager(Context context) {
        prefs = context.getSharedPreferences("user_manager", Context.MODE_PRIVATE);
    }

    /** The signed-in user, or null when none is stored. */
    public UserInfo getUser() {
        String json = prefs.getString(KEY_USER, null);
        if (json == null) return null;
        try {
            return UserInfo.fromJson(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    /** Stores the user; null signs out. */
    public void setUser(UserInfo user) {
        if (user == null) {
            prefs.edit().remove(KEY_USER).apply();
            return;
        }
        try {
            // apply writes to disk later, but the in-memory preferences hold the new value at
            // once, so an immediate getUser returns it.
            prefs.edit().putString(KEY_USER, user.toJson().toString()).apply();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}

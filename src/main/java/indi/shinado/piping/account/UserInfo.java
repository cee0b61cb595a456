/*
 * Holds one account and converts it to and from the JSON that UserManager stores. toJson writes
 * each field under its key, renaming premium and vipPremium to "isPremium" and "isVIP", and
 * fromJson reads the same keys back. invitationCode and packageName fall back to an empty string,
 * both in their setters and in fromJson. id, nickName, email and configs stay null when absent.
 */
package indi.shinado.piping.account;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
    private String id;
    private String nickName;
    private String email;
    /**
     * Starts empty rather than null; setInvitationCode and fromJson keep that default.
     */
    private String invitationCode = "";
    private String configs;
    private String packageName = "";
    private boolean premium;
    private boolean vipPremium;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getNickName() { return nickName; }
    public void setNickName(String nickName) { this.nickName = nickName; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getInvitationCode() { return invitationCode; }
    /**
     * A null code is stored as "", so it reads back as an empty string.
     */
    public void setInvitationCode(String code) { this.invitationCode = code == null ? "" : code; }
    public String getConfigs() { return configs; }
    public void setConfigs(String configs) { this.configs = configs; }
    public String getPackageName() { return packageName; }
    public void setPackageName(String pkg) { this.packageName = pkg == null ? "" : pkg; }
    public boolean isPremium() { return premium; }
    public void setPremium(boolean premium) { this.premium = premium; }
    public boolean isVIPPremium() { return vipPremium; }
    public void setVIPPremium(boolean vip) { this.vipPremium = vip; }

    /**
     * org.json's put drops a key whose value is null, so an unset id, nickName, email or configs
     * is left out rather than written as null.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", id);
        o.put("nickName", nickName);
        o.put("email", email);
        o.put("invitationCode", invitationCode);
        o.put("configs", configs);
        o.put("packageName", packageName);
        o.put("isPremium", premium);
        o.put("isVIP", vipPremium);
        return o;
    }

    /**
     * Missing strings fall back to null or "" and missing booleans to false, so a round trip
     * through toJson gives back the same values.
     */
    public static UserInfo fromJson(JSONObject o) {
        UserInfo u = new UserInfo();
        u.id = o.optString("id", null);
        u.nickName = o.optString("nickName", null);
        u.email = o.optString("email", null);
        u.invitationCode = o.optString("invitationCode", "");
        u.configs = o.optString("configs", null);
        u.packageName = o.optString("packageName", "");
        // A missing "isPremium" or "isVIP" reads as false.
        u.premium = o.optBoolean("isPremium");
        u.vipPremium = o.optBoolean("isVIP");
        return u;
    }
}

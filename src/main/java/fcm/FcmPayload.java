package fcm;

/**
 * A push message: what it shows and the action Home takes when it is opened.
 */
public class FcmPayload {
    public static final int ACTION_UNLOCK = 1;
    public static final int ACTION_THEMES = 2;
    public static final int ACTION_NEW_THEME2_HOT_FIX = 3;
    public static final int ACTION_MEMORY = 4;
    public static final int ACTION_APPLY_THEME = 5;

    public final String id;
    public final String title;
    public final String body;
    public final int action;
    public String link = "";

    public FcmPayload(String id, String title, String body, int action) {
        this.id = id;
        this.title = title;
        this.body = body;
        this.action = action;
    }
}

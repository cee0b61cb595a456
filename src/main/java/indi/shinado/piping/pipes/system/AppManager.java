/*
 * Starts one system uninstall prompt for each package named in a list.
 */
package indi.shinado.piping.pipes.system;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class AppManager {

    /** Asks the system to uninstall each package in pkgs (separated by ";" or ","). */
    public static void uninstall(Context context, String pkgs) {
        if (context == null || pkgs == null) return;
        // E.g. "a.b; c.d,,e.f" yields a.b, c.d and e.f: each piece is trimmed and empty pieces are
        // skipped.
        for (String pkg : pkgs.split("[;,]")) {
            String p = pkg.trim();
            if (p.isEmpty()) continue;
            Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + p));
            // NEW_TASK lets a context that is not an activity start the prompt.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}

/*
 * At startup, registers FireAnalystics and gives RemoteConfig the application context before init;
 * a failing init is only printed, never rethrown.
 */
package configs;

import android.content.Context;

import com.ss.berris.analystics.Analystics;

public class Setting {

    public static void init(Context context) {

        Analystics.addAnalystics(new FireAnalystics());
        RemoteConfig.setAppContext(context.getApplicationContext());

        try {
            new RemoteConfig().init();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

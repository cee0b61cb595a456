// Stands in for dynamic-load-apk's plug-in interface: the lifecycle a proxy activity drives.
package com.ryg.dynamicload;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public interface DLPlugin {
    /**
     * attach must come before onCreate. DLProxyImpl.launch calls attach with the hosting activity
     * and then onCreate; the other methods are the forwarded lifecycle steps.
     */
    void attach(Activity proxy);

    void onCreate(Bundle savedInstanceState);

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onBackPressed();
}

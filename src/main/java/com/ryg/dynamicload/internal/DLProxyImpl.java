// Stands in for dynamic-load-apk's proxy side: creates the plug-in by class name (this app's own class loader) and attaches it.
package com.ryg.dynamicload.internal;

import android.app.Activity;
import android.os.Bundle;

import com.ryg.dynamicload.DLPlugin;
import com.ryg.utils.DLApkLogger;

public class DLProxyImpl {

    /** An activity hosting a plug-in. */
    public interface DLProxy {
        DLPlugin getRemoteActivity();
    }

    private final Activity mProxy;

    public DLProxyImpl(Activity proxy) {
        mProxy = proxy;
    }

    /** Creates the plug-in, attaches it to the proxy and runs its onCreate. */
    public DLPlugin launch(String className, Bundle savedInstanceState) {
        DLPlugin plugin;
        try {
            // Loads the class with the proxy's class loader and runs its static initialisers. A
            // missing class or an inaccessible no-argument constructor becomes
            // IllegalStateException, while a class that is not a DLPlugin fails the cast, which is
            // not caught here.
            plugin = (DLPlugin) Class.forName(className, true, mProxy.getClassLoader())
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create plug-in " + className, e);
        }
        DLApkLogger.log("launch " + className);
        // attach comes first, so the plug-in has its context when onCreate builds views.
        plugin.attach(mProxy);
        plugin.onCreate(savedInstanceState);
        return plugin;
    }
}

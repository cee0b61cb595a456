/*
 * Hosts the console plug-in inside the launcher activity and owns the services Home uses. onCreate
 * first sets up configs, remote config, billing, an interstitial ad and the EventBus registration,
 * then launches the console class through DLProxyImpl. After that it calls onTargetCreated and
 * starts the update check. Each lifecycle event, activity result and back press is then forwarded
 * to the plug-in, which may be null. onDestroy releases everything that onCreate acquired.
 */
package com.ss.berris.home;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import billing.BillingManager;
import billing.PremiumDialog;

import com.ryg.dynamicload.DLPlugin;
import com.ryg.dynamicload.internal.DLProxyImpl;
import com.ss.berris.IPremium;
import com.ss.berris.ads.AdType;
import com.ss.berris.configs.WallpaperActivity;
import com.ss.berris.updates.UpdateChecker;
import com.ss.common.ads.AbsInterstitialAd;

import configs.RemoteConfig;
import galvinex.com.news.ads.unityAds.UnityInterstitialAd;
import indi.shinado.piping.config.InternalConfigs;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.greenrobot.eventbus.EventBus;

/**
 * The launcher screen's base: proxy of the console plug-in (this app's own console launcher, created
 * by class name) and holder of the services Home uses. Written in Java so that isVIP() reads both as
 * a property and as a call from Kotlin.
 */
public abstract class BaseHome extends WallpaperActivity implements DLProxyImpl.DLProxy {

    /**
     * Class name that DLProxyImpl.launch instantiates; renaming that class without changing this
     * string leaves no console.
     */
    public static final String CONSOLE_CLASS = "com.ss.berris.console.ConsoleLauncher";

    protected final String TAG = "Home";
    protected InternalConfigs configurations;
    protected RemoteConfig remoteConfig;
    protected BillingManager billingManager;
    protected AbsInterstitialAd mInterstitialAd;
    protected String pluginPkg;
    protected DLPlugin mRemoteActivity;
    private final UpdateChecker updateChecker = new UpdateChecker();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configurations = new InternalConfigs(this);
        remoteConfig = new RemoteConfig();
        billingManager = new BillingManager(this);
        UnityInterstitialAd ad = new UnityInterstitialAd();
        ad.init(this, AdType.typeToId(this, AdType.APPLY_THEME));
        mInterstitialAd = ad;
        // The plug-in package is this app's own package, since the console ships inside the app.
        pluginPkg = getPackageName();
        // This registration is paired with the unregister in onDestroy; without that pairing the
        // bus would keep delivering to a finished activity.
        EventBus.getDefault().register(this);

        // Runs after all the service fields are assigned, so they are already set while the
        // console is being created.
        mRemoteActivity = new DLProxyImpl(this).launch(CONSOLE_CLASS, savedInstanceState);
        // The hook runs after launch returns; subclasses override it and must allow for
        // mRemoteActivity being null.
        onTargetCreated();
        updateChecker.check(this);
    }

    /** Called once the console's views exist. */
    public void onTargetCreated() {
    }

    @Override
    public DLPlugin getRemoteActivity() {
        return mRemoteActivity;
    }

    /** Premium comes only from the stored purchase state. */
    public boolean isVIP() {
        return getBPref().isPremiumVIP();
    }

    /** Opens the premium dialog; cb gets how it ended. */
    public void goPremium(boolean earnPoints, String name, Function1<? super IPremium.Status, Unit> cb) {
        Log.d(TAG, "goPremium: " + name + ", earnPoints: " + earnPoints);
        // A PremiumCallback fits cb, since it takes an IPremium.Status and returns Unit, and it
        // turns the outcome into unlocked or not.
        PremiumDialog.Companion.show(this, name, cb);
    }

    public void restart() {
        // Same as restarting with action 0 and no preview or method.
        restart(0, null, null);
    }

    /** Starts Home afresh; the new instance reads the extras in checkFlags. */
    public void restart(int action, String preview, String method) {
        // NEW_TASK with CLEAR_TASK removes the whole old task, so the new Home is its only
        // activity.
        Intent intent = new Intent(this, getClass())
                .putExtra("action", action)
                .putExtra("preview", preview)
                .putExtra("method", method)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        finish();
        startActivity(intent);
    }

    @Override
    protected void onStart() {
        // On start and resume the host goes first, then the console; pause, stop and destroy run
        // in the reverse order, so the console is always inside the host's active span.
        super.onStart();
        if (mRemoteActivity != null) mRemoteActivity.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mRemoteActivity != null) mRemoteActivity.onResume();
    }

    @Override
    protected void onPause() {
        if (mRemoteActivity != null) mRemoteActivity.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (mRemoteActivity != null) mRemoteActivity.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The update checker and the bus registration are released first, then the console, then
        // the ad, before the activity itself is destroyed.
        updateChecker.onDestroy();
        EventBus.getDefault().unregister(this);
        if (mRemoteActivity != null) mRemoteActivity.onDestroy();
        if (mInterstitialAd != null) mInterstitialAd.destroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results come back to the host activity, so the plug-in receives them only through this
        // forwarding.
        if (mRemoteActivity != null) mRemoteActivity.onActivityResult(requestCode, resultCode, data);
    }

    /** A launcher stays on back; the console decides. */
    @Override
    public void onBackPressed() {
        if (mRemoteActivity != null) mRemoteActivity.onBackPressed();
    }
}

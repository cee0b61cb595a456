// Stand-in for the Unity Ads SDK (com.unity3d.ads:unity-ads): initialise, load and show complete on the main looper without network.
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public final class UnityAds {

    public enum UnityAdsInitializationError { INTERNAL_ERROR, INVALID_ARGUMENT, AD_BLOCKER_DETECTED }

    public enum UnityAdsLoadError { INITIALIZE_FAILED, INTERNAL_ERROR, INVALID_ARGUMENT, NO_FILL, TIMEOUT }

    public enum UnityAdsShowError { NOT_INITIALIZED, NOT_READY, VIDEO_PLAYER_ERROR, INVALID_ARGUMENT, NO_CONNECTION, ALREADY_SHOWING, INTERNAL_ERROR, TIMEOUT }

    public enum UnityAdsShowCompletionState { SKIPPED, COMPLETED }

    private static volatile boolean initialized = false;
    /** Test hook: how long a load takes to answer (network latency); 0 answers at once. */
    public static long loadLatencyMs = 0;
    private static final Map<String, Integer> loaded = new HashMap<>();

    private UnityAds() {
    }

    public static void initialize(Context context, String gameId, boolean testMode, IUnityAdsInitializationListener listener) {
        post(() -> {
            if (context == null || gameId == null || gameId.isEmpty()) {
                if (listener != null) {
                    listener.onInitializationFailed(UnityAdsInitializationError.INVALID_ARGUMENT, "context and game id are required");
                }
                return;
            }
            initialized = true;
            if (listener != null) {
                listener.onInitializationComplete();
            }
        });
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void load(String placementId, IUnityAdsLoadListener listener) {
        // Answers after loadLatencyMs with no network request, so a load here never fails with
        // NO_FILL or TIMEOUT, which the real SDK can report.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!initialized) {
                if (listener != null) {
                    listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.INITIALIZE_FAILED, "not initialized");
                }
            } else if (placementId == null || placementId.isEmpty()) {
                if (listener != null) {
                    listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.INVALID_ARGUMENT, "no placement id");
                }
            } else {
                synchronized (loaded) {
                    loaded.merge(placementId, 1, Integer::sum);
                }
                if (listener != null) {
                    listener.onUnityAdsAdLoaded(placementId);
                }
            }
        }, loadLatencyMs);
    }

    /**
     * Shows a placement loaded before; each load allows one show. The ad is on screen until the next message.
     */
    public static void show(Activity activity, String placementId, IUnityAdsShowListener listener) {
        post(() -> {
            UnityAdsShowError error = null;
            boolean wasLoaded;
            synchronized (loaded) {
                wasLoaded = loaded.containsKey(placementId);
                loaded.computeIfPresent(placementId, (k, n) -> n > 1 ? n - 1 : null);
            }
            if (!initialized) {
                error = UnityAdsShowError.NOT_INITIALIZED;
            } else if (activity == null) {
                error = UnityAdsShowError.INVALID_ARGUMENT;
            } else if (!wasLoaded) {
                error = UnityAdsShowError.NOT_READY;
            }
            if (listener == null) {
                return;
            }
            if (error != null) {
                listener.onUnityAdsShowFailure(placementId, error, error.name());
                return;
            }
            listener.onUnityAdsShowStart(placementId);
            // Always reports COMPLETED on the next main-looper message and never calls
            // onUnityAdsShowClick; the real SDK plays an ad, reports SKIPPED when the user skips
            // and reports clicks.
            post(() -> listener.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED));
        });
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}

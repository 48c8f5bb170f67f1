// Stand-in for the Unity Ads SDK, which no registry here serves: only the members that
// UnityFallbackPlugin calls. Init, load and show settle later on the main looper; no ad is
// fetched or shown, and a shown placement completes at once.
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.services.core.properties.SdkProperties;
import com.unity3d.services.core.properties.SdkProperties.InitializationState;

import java.util.HashSet;
import java.util.Set;

public final class UnityAds {

  public enum UnityAdsInitializationError { INVALID_ARGUMENT }
  public enum UnityAdsLoadError { NOT_INITIALIZED }
  public enum UnityAdsShowError { NOT_READY }
  public enum UnityAdsShowCompletionState { SKIPPED, COMPLETED }

  private static final Handler main = new Handler(Looper.getMainLooper());
  // Placements loaded and not shown since.
  private static final Set<String> loaded = new HashSet<>();

  private UnityAds() {}

  public static void initialize(Context context, String gameId, boolean testMode,
      IUnityAdsInitializationListener listener) {
    SdkProperties.setTestMode(testMode);
    SdkProperties.setInitializationState(InitializationState.INITIALIZING);
    main.post(() -> {
      // Game IDs are numeric; a failed init leaves the SDK uninitialized for a new try.
      if (gameId != null && gameId.matches("[0-9]+")) {
        SdkProperties.setInitializationState(InitializationState.INITIALIZED_SUCCESSFULLY);
        listener.onInitializationComplete();
      } else {
        SdkProperties.setInitializationState(InitializationState.NOT_INITIALIZED);
        listener.onInitializationFailed(UnityAdsInitializationError.INVALID_ARGUMENT,
            "gameId must be numeric: " + gameId);
      }
    });
  }

  public static boolean isInitialized() {
    return SdkProperties.getCurrentInitializationState() == InitializationState.INITIALIZED_SUCCESSFULLY;
  }

  public static String getVersion() {
    return "stand-in-1.0";
  }

  public static void load(String placementId, IUnityAdsLoadListener listener) {
    main.post(() -> {
      if (!isInitialized()) {
        listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.NOT_INITIALIZED, "SDK not initialized");
        return;
      }
      loaded.add(placementId);
      listener.onUnityAdsAdLoaded(placementId);
    });
  }

  public static void show(Activity activity, String placementId, IUnityAdsShowListener listener) {
    main.post(() -> {
      // A placement is shown once per load.
      if (!loaded.remove(placementId)) {
        listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_READY, "placement not loaded");
        return;
      }
      listener.onUnityAdsShowStart(placementId);
      listener.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED);
    });
  }
}

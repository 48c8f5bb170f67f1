// Stand-in for the Unity Ads SDK (see com.unity3d.ads.UnityAds): the SDK's init state and test mode.
package com.unity3d.services.core.properties;

public final class SdkProperties {

  public enum InitializationState { NOT_INITIALIZED, INITIALIZING, INITIALIZED_SUCCESSFULLY }

  private static volatile InitializationState state = InitializationState.NOT_INITIALIZED;
  private static volatile boolean testMode;

  private SdkProperties() {}

  public static InitializationState getCurrentInitializationState() {
    return state;
  }

  public static void setInitializationState(InitializationState s) {
    state = s;
  }

  public static boolean isTestMode() {
    return testMode;
  }

  public static void setTestMode(boolean t) {
    testMode = t;
  }
}

package com.torralio.lulus;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.metadata.MetaData;
import com.unity3d.services.core.properties.SdkProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Unity Ads as a fallback ad network. Init/load/show results arrive asynchronously;
// the pending plugin calls are kept and settled from the SDK listeners.
@CapacitorPlugin(name = "UnityFallback")
public class UnityFallbackPlugin extends Plugin {

    /**
     * Pending initialize calls; settleInit resolves or rejects all of them together.
     */
    private final List<PluginCall> initCalls = new ArrayList<>();
    /**
     * Pending load calls per placementId. A key is present only while an SDK load for it is in
     * flight.
     */
    private final Map<String, List<PluginCall>> loadCalls = new HashMap<>();
    /**
     * At most one show in flight; null when idle.
     */
    private PluginCall showCall;
    // Process-wide record of this plugin's UnityAds.initialize call.
    private static Boolean startedHere = null; // testMode this process first called UnityAds.initialize with
    private static boolean otherFirst = false; // Unity was already initializing before that call
    private boolean polling = false;
    private final Handler main = new Handler(Looper.getMainLooper());

    // Reads the IAB TCF / US-privacy strings a CMP stored in the default shared preferences.
    @PluginMethod
    public void consent(PluginCall call) {
        Context ctx = getContext();
        // Default shared-preferences file name (package name + "_preferences").
        Map<String, ?> prefs = ctx.getSharedPreferences(ctx.getPackageName() + "_preferences", Context.MODE_PRIVATE).getAll();
        JSObject r = new JSObject();
        Object g = prefs.get("IABTCF_gdprApplies");
        // Stored as an int or as a "0"/"1" string depending on the CMP; normalized to a number.
        if (g instanceof Number) r.put("gdprApplies", ((Number) g).intValue());
        else if (g instanceof String) try { r.put("gdprApplies", Integer.parseInt((String) g)); } catch (NumberFormatException ignored) {}
        // Non-string values are skipped by put().
        put(r, "purposes", prefs.get("IABTCF_PurposeConsents"));
        put(r, "vendors",  prefs.get("IABTCF_VendorConsents"));
        put(r, "ac",       prefs.get("IABTCF_AddtlConsent"));
        put(r, "usPrivacy",prefs.get("IABUSPrivacy_String"));
        call.resolve(r);
    }

    private static void put(JSObject r, String key, Object v) { if (v instanceof String) r.put(key, (String) v); }

    // Passes consent to Unity as MetaData entries (gdpr, privacy, mode, nonBehavioral).
    private void applyConsent(JSObject c) {
        if (c == null) return;
        Context ctx = getContext();
        // Each key is set only when present and non-null; a non-boolean value becomes false via
        // optBoolean.
        if (c.has("gdpr") && !c.isNull("gdpr")) { MetaData m = new MetaData(ctx); m.set("gdpr.consent", c.optBoolean("gdpr", false)); m.commit(); }
        if (c.has("privacy") && !c.isNull("privacy")) { MetaData m = new MetaData(ctx); m.set("privacy.consent", c.optBoolean("privacy", false)); m.commit(); }
        String mode = c.optString("mode", "");
        // Mode is skipped when absent, null or empty.
        if (!c.isNull("mode") && mode.length() > 0) { MetaData m = new MetaData(ctx); m.set("privacy.mode", mode); m.commit(); }
        if (c.has("nonBehavioral") && !c.isNull("nonBehavioral")) { MetaData m = new MetaData(ctx); m.set("user.nonbehavioral", c.optBoolean("nonBehavioral", false)); m.commit(); }
    }

    @PluginMethod
    public void initialize(PluginCall call) {
        final String gameId = call.getString("gameId", "");
        if (gameId == null || gameId.isEmpty()) { call.reject("gameId missing"); return; }
        // testMode defaults to true.
        final boolean testMode = Boolean.TRUE.equals(call.getBoolean("testMode", true));
        applyConsent(call.getObject("consent"));
        // already is false only when this plugin started the init and Unity was not initializing
        // before it.
        if (UnityAds.isInitialized()) { call.resolve(initResult(startedHere == null || otherFirst)); return; }
        // Queue the call; only the first queued call, and only if no init was started
        // yet, reaches the SDK. The others are settled by the listener or the poll.
        boolean first;
        // first is true only when this call made the queue non-empty.
        synchronized (initCalls) { initCalls.add(call); first = initCalls.size() == 1; }
        // Started for every queued call. Only one chain runs, and it settles calls if Unity
        // reports initialized without our listener firing.
        pollInit();
        // A non-null startedHere means our init is still pending; this call waits for its listener
        // or the poll.
        if (!first || startedHere != null) return;
        // Record whether Unity was already initializing and which testMode we asked for.
        otherFirst = "INITIALIZING".equals(unityState());
        startedHere = testMode;
        UnityAds.initialize(getContext().getApplicationContext(), gameId, testMode, new IUnityAdsInitializationListener() {
            public void onInitializationComplete() { settleInit(initResult(otherFirst), null); }
            public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
                // Clear the claim so a later call can try to initialize again.
                startedHere = null;
                settleInit(null, "init failed (" + error + "): " + message);
            }
        });
    }

    // `already`: Unity was not (only) brought up by this plugin's own initialize call.
    private JSObject initResult(boolean already) {
        JSObject r = new JSObject();
        r.put("already", already);
        r.put("version", UnityAds.getVersion());
        Boolean ut = unityTestMode();
        if (ut != null) r.put("unityTest", ut);
        return r;
    }

    private void settleInit(JSObject result, String rejection) {
        List<PluginCall> drained;
        // Drains under the lock but settles outside it, so calls added during settling go into a
        // fresh queue.
        synchronized (initCalls) { drained = new ArrayList<>(initCalls); initCalls.clear(); }
        for (PluginCall c : drained) {
            if (result != null) c.resolve(result); else c.reject(rejection);
        }
    }

    private void pollInit() {
        if (polling) return;
        polling = true;
        main.postDelayed(new Runnable() {
            public void run() {
                boolean empty;
                synchronized (initCalls) { empty = initCalls.isEmpty(); }
                // An empty queue means the listener already settled everything, so the chain ends.
                if (empty) { polling = false; return; }
                if (UnityAds.isInitialized()) {
                    polling = false;
                    // Initialized before our listener settled the calls: `already`
                    // unless this plugin started the initialization itself.
                    settleInit(initResult(startedHere == null || otherFirst), null);
                    return;
                }
                // Re-checks every 500 ms for as long as calls are pending.
                main.postDelayed(this, 500);
            }
        }, 500);
    }

    @PluginMethod
    public void setConsent(PluginCall call) { applyConsent(call.getObject("consent")); call.resolve(); }

    @PluginMethod
    public void load(final PluginCall call) {
        final String pid = call.getString("placementId", "");
        if (pid == null || pid.isEmpty()) { call.reject("placementId missing"); return; }
        // One SDK load per placementId at a time; later callers wait for the
        // first caller's result.
        boolean first;
        synchronized (loadCalls) {
            List<PluginCall> lst = loadCalls.get(pid);
            if (lst == null) { lst = new ArrayList<>(); loadCalls.put(pid, lst); }
            lst.add(call);
            first = lst.size() == 1;
        }
        // Later callers only queue and get the first load's outcome.
        if (!first) return;
        UnityAds.load(pid, new IUnityAdsLoadListener() {
            public void onUnityAdsAdLoaded(String placementId) {
                JSObject r = new JSObject(); r.put("placementId", placementId);
                // take() removes the entry, so the next load for this placement starts a new SDK
                // load.
                for (PluginCall c : take(pid)) c.resolve(r);
            }
            public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
                for (PluginCall c : take(pid)) c.reject("load failed (" + error + "): " + message);
            }
        });
    }

    private List<PluginCall> take(String pid) {
        // Returns an empty list if the entry is already gone, so a second callback settles
        // nothing.
        synchronized (loadCalls) { List<PluginCall> l = loadCalls.remove(pid); return l != null ? l : new ArrayList<>(); }
    }

    @PluginMethod
    public void show(final PluginCall call) {
        final String pid = call.getString("placementId", "");
        if (pid == null || pid.isEmpty()) { call.reject("placementId missing"); return; }
        final Activity activity = getActivity();
        // Busy or missing activity resolves, rather than rejects, with state "failed".
        if (showCall != null || activity == null) {
            JSObject r = new JSObject(); r.put("state", "failed"); r.put("error", activity == null ? "no activity" : "already showing");
            call.resolve(r); return;
        }
        showCall = call;
        // The SDK show call is posted to the UI thread, so the listener fires later.
        activity.runOnUiThread(() -> UnityAds.show(activity, pid, new IUnityAdsShowListener() {
            public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) { finish("failed", error + ": " + message); }
            // Start and click do not settle the call.
            public void onUnityAdsShowStart(String placementId) {}
            public void onUnityAdsShowClick(String placementId) {}
            public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
                // Any completion state other than COMPLETED is reported as skipped.
                finish(state == UnityAds.UnityAdsShowCompletionState.COMPLETED ? "completed" : "skipped", null);
            }
        }));
    }

    private void finish(String outcome, String error) {
        // Cleared before resolving so a new show can start. The null check ignores repeated
        // callbacks.
        PluginCall c = showCall; showCall = null;
        if (c == null) return;
        JSObject r = new JSObject(); r.put("state", outcome);
        if (error != null) r.put("error", error);
        c.resolve(r);
    }

    /**
     * Throwable is caught as well; null means the state could not be read.
     */
    private static String unityState() { try { return String.valueOf(SdkProperties.getCurrentInitializationState()); } catch (Throwable t) { return null; } }
    /**
     * null leaves "unityTest" out of initResult.
     */
    private static Boolean unityTestMode() { try { return SdkProperties.isTestMode(); } catch (Throwable t) { return null; } }
}

/*
 * Watches thermal status, thermal headroom, power-save mode and memory trims, and pushes them to
 * the web layer as Capacitor events. Three sources feed emitIfChanged: the thermal status
 * listener, the power-save broadcast and a periodic headroom poll. It builds one payload and sends
 * "change" only when the state|lowPower|hr signature differs from the last one recorded. state()
 * answers on demand and records its answer as that signature, so the next event fires only on a
 * real difference. Memory trims go out as "mem" and pause/resume as "life", while the lifecycle
 * hooks stop and restart the poll and release what load() registered.
 */
package com.torralio.lulus;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.UUID;

// Thermal, memory-pressure, low-power and app-lifecycle signals for the WebView.
// This only detects and reports; JS decides what to do with them.
//
// launch() reports a per-process LAUNCH_ID, total RAM and the renderer-gone
// counters. These are not part of the state/lowPower/hr payload or the `last`
// de-dup.
@CapacitorPlugin(name = "Thermal")
public class ThermalPlugin extends Plugin {

    /**
     * The first poll runs 1000 ms after load or resume, then every 15 s.
     */
    private static final long POLL_MS = 15000;
    private final Handler main = new Handler(Looper.getMainLooper());
    private PowerManager pm;
    private Object statusListener;
    private BroadcastReceiver saver;
    /**
     * Stays NaN until a positive reading arrives and is never cleared, so level() keeps using the
     * latest good reading.
     */
    private float headroom = Float.NaN;
    /**
     * Becomes true on the first positive headroom reading and then stays true.
     */
    private boolean hrSeen = false;
    /**
     * Starts empty, so the first emit always fires.
     */
    private String last = "";

    // Fresh per process.
    static final String LAUNCH_ID = UUID.randomUUID().toString();
    // Renderer-gone counter and last detail, reported by launch().
    static volatile int rendererGone = 0;
    static volatile String lastGone = "";
    // Registered component callback (unregistered in handleOnDestroy).
    private ComponentCallbacks2 memCb;
    // Memory-pressure relay to JS.
    private void notifyMem(String lvl) {
        // Errors are swallowed so a failing relay never propagates into the system callback.
        try { JSObject d = new JSObject(); d.put("lvl", lvl); notifyListeners("mem", d); } catch (Exception ignored) {}
    }
    private void registerMemory() {
        try {
            memCb = new ComponentCallbacks2() {
                public void onTrimMemory(int level) {
                    // Only the three RUNNING_* levels are relayed; any other trim level sends
                    // nothing.
                    if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL)
                        notifyMem("critical");
                    else if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
                        notifyMem("low");
                    else if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE)
                        notifyMem("warn");
                }
                public void onLowMemory() { notifyMem("critical"); }
                public void onConfigurationChanged(Configuration c) {}
            };
            // Kept in memCb so handleOnDestroy unregisters this same instance.
            getContext().registerComponentCallbacks(memCb);
        } catch (Exception ignored) { memCb = null; }
    }

    public void load() {
        try { pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE); }
        catch (Exception e) { pm = null; }
        // Memory-pressure signal (ComponentCallbacks2) — registered even without a PowerManager.
        registerMemory();
        // Without a PowerManager there is no listener, receiver or poll, and the payload reports
        // state "unknown" and lowPower false.
        if (pm == null) return;
        if (Build.VERSION.SDK_INT >= 29) {
            try {
                // The status argument is ignored; emitIfChanged re-reads every value itself.
                PowerManager.OnThermalStatusChangedListener l = s -> emitIfChanged();
                pm.addThermalStatusListener(getContext().getMainExecutor(), l);
                statusListener = l;
            } catch (Exception e) { statusListener = null; }
        }
        try {
            saver = new BroadcastReceiver() {
                public void onReceive(Context c, Intent i) { emitIfChanged(); }
            };
            ContextCompat.registerReceiver(getContext(), saver,
                new IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (Exception e) { saver = null; }
        // getThermalHeadroom needs API 30, so the poll is only scheduled there.
        if (Build.VERSION.SDK_INT >= 30) main.postDelayed(poll, 1000);
    }

    // Periodic thermal-headroom poll while the app is in the foreground.
    private final Runnable poll = new Runnable() {
        public void run() {
            readHeadroom();
            emitIfChanged();
            // The poll reschedules itself; only removeCallbacks in pause or destroy stops it.
            main.postDelayed(this, POLL_MS);
        }
    };

    @Override
    protected void handleOnPause() {
        main.removeCallbacks(poll);
        notifyLife("inactive");
    }

    @Override
    protected void handleOnResume() {
        notifyLife("active");
        // Clearing first keeps repeated resumes, or a resume after load's post, from running two
        // poll chains.
        main.removeCallbacks(poll);
        if (pm != null && Build.VERSION.SDK_INT >= 30) main.postDelayed(poll, 1000);
    }

    @Override
    protected void handleOnDestroy() {
        try { if (memCb != null) getContext().unregisterComponentCallbacks(memCb); } catch (Exception ignored) {}
        main.removeCallbacks(poll);
        try { if (saver != null) getContext().unregisterReceiver(saver); } catch (Exception e) {}
        // statusListener is null when registration failed or the API is below 29, so only a
        // listener that was actually added is removed.
        if (pm != null && statusListener != null && Build.VERSION.SDK_INT >= 29) {
            try {
                pm.removeThermalStatusListener(
                    (PowerManager.OnThermalStatusChangedListener) statusListener);
            } catch (Exception e) {}
        }
    }

    private void readHeadroom() {
        if (pm == null || Build.VERSION.SDK_INT < 30) return;
        try {
            // Asks for a 10-second forecast; NaN or non-positive results are dropped and the
            // previous value is kept.
            float h = pm.getThermalHeadroom(10);
            if (!Float.isNaN(h) && h > 0f) { headroom = h; hrSeen = true; }
        } catch (Exception e) {}
    }

    /**
     * "unknown" and "nominal" both rank 0.
     */
    private static int rank(String s) {
        switch (s) {
            case "critical": return 3;
            case "serious":  return 2;
            case "fair":     return 1;
            default:         return 0;
        }
    }

    private String level() {
        String sys = "unknown";
        if (pm != null && Build.VERSION.SDK_INT >= 29) {
            try {
                int s = pm.getCurrentThermalStatus();
                // CRITICAL and above map to critical, SEVERE to serious, LIGHT and MODERATE to
                // fair, and NONE to nominal.
                sys = s >= PowerManager.THERMAL_STATUS_CRITICAL ? "critical"
                    : s == PowerManager.THERMAL_STATUS_SEVERE ? "serious"
                    : s >= PowerManager.THERMAL_STATUS_LIGHT ? "fair" : "nominal";
            } catch (Exception e) { sys = "unknown"; }
        }
        String hr = "unknown";
        // Example: headroom 0.9 is below 0.95 and at least 0.85, so hr is "serious".
        if (!Float.isNaN(headroom)) {
            hr = headroom >= 0.95f ? "critical"
               : headroom >= 0.85f ? "serious"
               : headroom >= 0.70f ? "fair" : "nominal";
        }
        // The more severe of the two wins, and ties go to sys. Examples: sys fair and hr serious
        // give serious; sys unknown and hr unknown give unknown; sys nominal and hr unknown give
        // nominal.
        return rank(hr) > rank(sys) || ("unknown".equals(sys) && rank(hr) == 0) ? hr : sys;
    }

    private JSObject payload() {
        JSObject r = new JSObject();
        r.put("state", level());
        boolean lowPower = false;
        try {
            if (pm != null && pm.isPowerSaveMode()) lowPower = true;
        } catch (Exception e) {}
        r.put("lowPower", lowPower);
        // Reports whether headroom was ever read, not its value.
        r.put("hr", hrSeen ? "yes" : "no");
        return r;
    }

    private void emitIfChanged() {
        JSObject r = payload();
        // Must match the signature built in state(), or de-dup would fail after a state() call.
        String sig = r.getString("state") + "|" + r.getBool("lowPower") + "|" + r.getString("hr");
        if (sig.equals(last)) return;
        last = sig;
        notifyListeners("change", r);
    }

    // App lifecycle → JS.
    private void notifyLife(String s) {
        try { JSObject d = new JSObject(); d.put("s", s); notifyListeners("life", d); } catch (Exception ignored) {}
    }

    @PluginMethod
    public void launch(PluginCall call) {
        JSObject d = new JSObject();
        d.put("id", LAUNCH_ID);
        double ram = 0;
        try {
            ActivityManager am = (ActivityManager)
                getContext().getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            // Converts bytes to GiB with one decimal: 8,000,000,000 bytes is 7.45 GiB, ×10 rounds
            // to 75, giving 7.5. On any failure ram stays 0.
            ram = Math.round(mi.totalMem / 1073741824d * 10d) / 10d;
        } catch (Exception ignored) {}
        d.put("ram", ram);
        d.put("gone", rendererGone);
        d.put("gw", lastGone);
        call.resolve(d);
    }

    @PluginMethod
    public void state(PluginCall call) {
        // Reads headroom fresh, since the poll may be stopped or not yet have run.
        readHeadroom();
        JSObject r = payload();
        // Updates the signature without notifying, so a later emit fires only if something differs
        // from what this call returned.
        last = r.getString("state") + "|" + r.getBool("lowPower") + "|" + r.getString("hr");
        call.resolve(r);
    }
}

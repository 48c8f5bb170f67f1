/*
 * Checks the Thermal plugin's state and change events, its launch data, and its memory and
 * lifecycle events. It uses HostShadows.Power so that headroom and executor-based thermal
 * listeners exist on this host. Simulated time is advanced through idle, which lets the plugin's
 * polling on the main looper run. Power.headroom is static and outlives a test, so a test that
 * depends on it sets it first.
 */
package com.torralio.lulus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostShadows.Power.class)
public class ThermalPluginTest {

  // The data of each event, oldest first.
  private static List<String> events(Web web, String listener) {
    List<String> r = new ArrayList<>();
    // Each answer's data is serialized whole, so tests compare exact JSON text.
    for (JSONObject o : web.answers(listener)) r.add(o.optJSONObject("data").toString());
    return r;
  }

  private static void idle(int seconds) {
    // Runs the main-looper tasks due within the given seconds and moves the clock on; 0 runs only
    // what is already due.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
  }

  @Test
  public void stateAndChangeFollowThermalStatusPowerSaveAndHeadroom() throws Exception {
    HostShadows.Power.headroom = Float.NaN;
    ActivityController<MainActivity> c = Web.launch(null);
    MainActivity activity = c.get();
    Web web = new Web(activity);
    // The cast holds because the class-level Config installs the Power shadow.
    HostShadows.Power pm = (HostShadows.Power) shadowOf(activity.getSystemService(PowerManager.class));
    pm.setCurrentThermalStatus(PowerManager.THERMAL_STATUS_NONE);
    pm.setIsPowerSaveMode(false);
    assertEquals("{\"state\":\"nominal\",\"lowPower\":false,\"hr\":\"no\"}", web.data("Thermal", "state", "{}").toString());
    String listener = web.listen("Thermal", "change");
    // SEVERE shows as serious, and setting it twice gives one event, not two.
    pm.setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
    pm.setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
    // Runs whatever is already due on the main looper before the power-save change.
    idle(0);
    pm.setIsPowerSaveMode(true);
    activity.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
    // The headroom poll: the higher of status and headroom wins.
    HostShadows.Power.headroom = 0.96f;
    // Headroom of 0.96 outranks serious, so the poll within these 16 seconds sends critical, and
    // hr turns yes once headroom is a number.
    idle(16);
    // Paused, nothing is polled; on resume the poll starts again.
    c.pause();
    HostShadows.Power.headroom = 0.5f;
    // Paused for 40 seconds with headroom at 0.5: no event arrives, so before still holds three.
    idle(40);
    c.resume();
    List<String> before = events(web, listener);
    // Two seconds after resume a poll reports serious again: 0.5 no longer outranks the status,
    // and hr stays yes.
    idle(2);
    List<String> after = events(web, listener);
    assertEquals(List.of(
        "{\"state\":\"serious\",\"lowPower\":false,\"hr\":\"no\"}",
        "{\"state\":\"serious\",\"lowPower\":true,\"hr\":\"no\"}",
        "{\"state\":\"critical\",\"lowPower\":true,\"hr\":\"yes\"}"), before);
    assertEquals("{\"state\":\"serious\",\"lowPower\":true,\"hr\":\"yes\"}", after.get(after.size() - 1));
    assertEquals(4, after.size());
  }

  @Test
  public void launchReportsOneIdPerProcessAndRamInGib() throws Exception {
    ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
    // 3,900,000,000 bytes over 2^30 is about 3.63, reported as 3.6.
    mem.totalMem = 3_900_000_000L;
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setMemoryInfo(mem);
    JSONObject first = new Web(Web.launch(null).get()).data("Thermal", "launch", "{}");
    JSONObject second = new Web(Web.launch(null).get()).data("Thermal", "launch", "{}");
    assertEquals(3.6, first.getDouble("ram"), 0);
    assertEquals(36, first.getString("id").length());
    // Two launches in one process share the id.
    assertEquals(first.getString("id"), second.getString("id"));
  }

  @Test
  public void memFollowsTrimLevelsAndLifeFollowsPauseAndResume() throws Exception {
    ActivityController<MainActivity> c = Web.launch(null);
    MainActivity activity = c.get();
    Web web = new Web(activity);
    String mem = web.listen("Thermal", "mem");
    String life = web.listen("Thermal", "life");
    // These four trim levels plus onLowMemory are five signals but give four events, so one of
    // them sends nothing.
    for (int level : new int[] {ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE, ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW,
        ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL, ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN}) {
      activity.onTrimMemory(level);
    }
    activity.onLowMemory();
    // Pause then resume gives inactive, then active.
    c.pause().resume();
    assertEquals(List.of("{\"lvl\":\"warn\"}", "{\"lvl\":\"low\"}", "{\"lvl\":\"critical\"}", "{\"lvl\":\"critical\"}"), events(web, mem));
    assertEquals(List.of("{\"s\":\"inactive\"}", "{\"s\":\"active\"}"), events(web, life));
  }
}

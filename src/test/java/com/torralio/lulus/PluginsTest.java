/*
 * Drives each plugin through Web calls on a launched MainActivity and compares the JSON it
 * answers: review requests, quick action shortcuts and their intents, screen idiom events, install
 * environment, navigation insets, and consent strings. Robolectric supplies the host state: the
 * shortcut manager, the package manager's install source, system bars switched on by reflection,
 * and preferences the test writes. Listener events are read back with Web.answers under the id
 * that listen returned.
 */
package com.torralio.lulus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {

  @Test
  public void reviewRequestReportsWhatThePlayLibraryFinds() throws Exception {
    // No Play Store on this host: the request fails and nothing is asked.
    Web web = new Web(Web.launch(null).get());
    // data requires a resolved call, so the failed request surfaces as asked false, not as a
    // rejection.
    assertFalse(web.data("Review", "request", "{}").getBoolean("asked"));
  }

  @Test
  public void quickActionsSetKeepsFourValidItemsWithClippedLabels() throws Exception {
    MainActivity activity = Web.launch(null).get();
    // Seven items: the first has no title and the second no type, which leaves read, b, c, d and
    // e; only the first four in order are kept, so e is dropped.
    String items = "{\"items\":[{\"type\":\"a\"},{\"title\":\"No type\"},"
        + "{\"type\":\"read\",\"title\":\"Continue reading the story\"},{\"type\":\"b\",\"title\":\"B\"},"
        + "{\"type\":\"c\",\"title\":\"C\"},{\"type\":\"d\",\"title\":\"D\"},{\"type\":\"e\",\"title\":\"E\"}]}";
    assertEquals(4, new Web(activity).data("QuickActions", "set", items).getInt("count"));
    Map<String, ShortcutInfo> byId = new HashMap<>();
    for (ShortcutInfo s : activity.getSystemService(ShortcutManager.class).getDynamicShortcuts()) byId.put(s.getId(), s);
    // Sorted, so the order in which getDynamicShortcuts returns them does not matter.
    assertEquals("[b, c, d, read]", new java.util.TreeSet<>(byId.keySet()).toString());
    ShortcutInfo read = byId.get("read");
    // From the 26-character title, the short label keeps 11 characters plus an ellipsis, 12 in
    // all, and the long label keeps 24 plus an ellipsis, 25 in all.
    assertEquals("Continue re…", read.getShortLabel().toString());
    assertEquals("Continue reading the sto…", read.getLongLabel().toString());
    assertEquals(QuickActionsPlugin.ACTION, read.getIntent().getAction());
    assertEquals("read", read.getIntent().getStringExtra("type"));
  }

  @Test
  public void shortcutTapGoesToTheActionListenerElseToPendingOnce() throws Exception {
    // Launched by a shortcut intent before any listener exists, so the tap is held as pending.
    ActivityController<MainActivity> c = Web.launch(new Intent(QuickActionsPlugin.ACTION).putExtra("type", "read"));
    Web web = new Web(c.get());
    assertEquals("read", web.data("QuickActions", "pending", "{}").getString("type"));
    // Pending is handed out once; the second call comes back without a type.
    assertFalse(web.data("QuickActions", "pending", "{}").has("type"));
    String listener = web.listen("QuickActions", "action");
    // With a listener registered, a new intent becomes one action event and is not left pending.
    c.newIntent(new Intent(QuickActionsPlugin.ACTION).putExtra("type", "write"));
    List<JSONObject> events = web.answers(listener);
    assertEquals(1, events.size());
    assertEquals("write", events.get(0).getJSONObject("data").getString("type"));
    assertFalse(web.data("QuickActions", "pending", "{}").has("type"));
  }

  @Test
  public void duoHingeReportsPhoneOrTabletAndChangesOnlyOnANewKey() throws Exception {
    ActivityController<MainActivity> c = Web.launch(null);
    Web web = new Web(c.get());
    JSONObject phone = web.data("DuoHinge", "get", "{}");
    assertEquals("phone", phone.getString("idiom"));
    String listener = web.listen("DuoHinge", "change");
    Configuration conf = new Configuration(c.get().getResources().getConfiguration());
    // A change to portrait alone sends no event.
    conf.orientation = Configuration.ORIENTATION_PORTRAIT;
    c.configurationChange(conf);
    assertEquals(0, web.answers(listener).size());
    // A smallest width of 600 turns the idiom to tablet and sends one event with the three dp
    // values.
    conf.smallestScreenWidthDp = 600;
    conf.screenWidthDp = 960;
    conf.screenHeightDp = 600;
    c.configurationChange(conf);
    // The same configuration again, now in multi-window mode, sends a second event, so multiWindow
    // counts as a change.
    shadowOf(c.get()).setInMultiWindowMode(true);
    c.configurationChange(conf);
    List<JSONObject> events = web.answers(listener);
    assertEquals(2, events.size());
    JSONObject tablet = events.get(0).getJSONObject("data");
    assertEquals("tablet", tablet.getString("idiom"));
    assertEquals(600, tablet.getInt("smallestWidthDp"));
    assertEquals(960, tablet.getInt("widthDp"));
    assertEquals(600, tablet.getInt("heightDp"));
    assertTrue(events.get(1).getJSONObject("data").getBoolean("multiWindow"));
  }

  @Test
  public void deviceAdIdEnvReportsDebugAndInstallerUnlessTheLookupThrows() throws Exception {
    MainActivity activity = Web.launch(null).get();
    Web web = new Web(activity);
    // Nothing installed this app: the lookup throws and "installer" is left out.
    JSONObject plain = web.data("DeviceAdId", "env", "{}");
    assertFalse(plain.getBoolean("debug"));
    assertFalse(plain.has("installer"));
    // Changed in place on the application info; the next env call reads the new flag.
    activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    // With an install source recorded for this package, the lookup succeeds and the installing
    // package name is reported.
    shadowOf(activity.getPackageManager()).setInstallSourceInfo(activity.getPackageName(), "com.android.vending", "com.android.vending");
    JSONObject store = web.data("DeviceAdId", "env", "{}");
    assertTrue(store.getBoolean("debug"));
    assertEquals("com.android.vending", store.getString("installer"));
  }

  @Test
  @Config(qualifiers = "xhdpi")
  public void navInsetRejectsBeforeInsetsThenReportsDpAndChanges() throws Exception {
    showSystemBars("STANDARD_STATUS_BAR", "GESTURAL_NAVIGATION");
    // Created only: the window is not shown and no insets have been delivered.
    ActivityController<MainActivity> c = Web.build(null).create();
    Web web = new Web(c.get());
    String early = web.post("NavInset", "get", "{}");
    c.start().resume().visible();
    // post already settled the early call before start, so its single answer is the rejection.
    JSONObject rejected = web.answers(early).get(0);
    assertFalse(rejected.getBoolean("success"));
    assertEquals("no insets yet", rejected.getJSONObject("error").getString("message"));
    // Status and gesture bars of 48 px each at density 2.
    assertEquals("{\"nav\":24,\"overlap\":0,\"gestures\":true,\"top\":24}", web.data("NavInset", "get", "{}").toString());
    String listener = web.listen("NavInset", "change");
    // Three-button navigation moves to the side in landscape; the same layout again sends nothing.
    showSystemBars("STANDARD_STATUS_BAR", "THREE_BUTTON_NAVIGATION");
    // Landscape with three buttons: the side bar adds nothing at the bottom, so nav reads 0 and
    // gestures false, while the status bar keeps top at 24.
    RuntimeEnvironment.setQualifiers("+land");
    c.configurationChange();
    // A second change with the same layout sends nothing, which leaves one event.
    c.configurationChange();
    List<JSONObject> events = web.answers(listener);
    assertEquals(1, events.size());
    assertEquals("{\"nav\":0,\"overlap\":0,\"gestures\":false,\"top\":24}", events.get(0).getJSONObject("data").toString());
  }

  // Robolectric draws no system bars by default, and its switch for them is package-private.
  private static void showSystemBars(String statusBar, String navigationBar) throws Exception {
    Class<?> ui = Class.forName("org.robolectric.shadows.SystemUi");
    Field status = ui.getDeclaredField(statusBar);
    Field nav = ui.getDeclaredField(navigationBar);
    Method get = ui.getDeclaredMethod("systemUiForDefaultDisplay");
    // The two field types give setBehavior's parameter types; all four members are static, so null
    // serves as the receiver.
    Method set = ui.getDeclaredMethod("setBehavior", status.getType(), nav.getType());
    for (AccessibleObject o : new AccessibleObject[] {status, nav, get, set}) o.setAccessible(true);
    set.invoke(get.invoke(null), status.get(null), nav.get(null));
  }

  @Test
  public void consentReadsTcfAndUsPrivacyFromTheDefaultPreferences() throws Exception {
    MainActivity activity = Web.launch(null).get();
    Web web = new Web(activity);
    // The default preferences file is the package name plus _preferences; mode 0 is private.
    SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName() + "_preferences", 0);
    prefs.edit().putInt("IABTCF_gdprApplies", 1).putString("IABTCF_PurposeConsents", "1101")
        .putString("IABTCF_VendorConsents", "0011").putString("IABTCF_AddtlConsent", "2~1.2~dv.")
        .putString("IABUSPrivacy_String", "1YNN").commit();
    JSONObject r = web.data("UnityFallback", "consent", "{}");
    // Each key maps to a short field, and gdprApplies stays a number.
    assertEquals("{\"gdprApplies\":1,\"purposes\":\"1101\",\"vendors\":\"0011\",\"ac\":\"2~1.2~dv.\",\"usPrivacy\":\"1YNN\"}", r.toString());
    // commit writes at once. After clear, gdprApplies stored as the string 0 is still read as 0,
    // while usPrivacy stored as an int is left out, as are the absent TCF strings.
    prefs.edit().clear().putString("IABTCF_gdprApplies", "0").putInt("IABUSPrivacy_String", 1).commit();
    assertEquals("{\"gdprApplies\":0}", web.data("UnityFallback", "consent", "{}").toString());
  }
}

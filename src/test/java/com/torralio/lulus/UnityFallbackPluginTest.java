/*
 * Drives UnityFallback's initialize, load and show through the com.unity3d.ads.UnityAds class
 * shown here, which settles each call later on the main looper. Calls are sent together before any
 * settling, so the plugin holds them while one SDK operation runs and then answers each caller.
 * The method names sort as initialize, load, show, and that is the order the fixed sort runs them
 * in.
 */
package com.torralio.lulus;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

// The SDK's state lives for the whole process, as on a device: initialize runs first.
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UnityFallbackPluginTest {

  // The answers to calls sent together, then settled.
  private static List<String> together(Web web, String plugin, String method, String... options) throws Exception {
    List<String> ids = new ArrayList<>();
    // All calls are posted before answers settles any of them, so they are in flight together.
    for (String o : options) ids.add(web.send(plugin, method, o));
    List<String> r = new ArrayList<>();
    for (String id : ids) {
      JSONObject a = web.answers(id).get(0);
      // A resolved call yields its data as JSON text, and a rejected one yields its error message.
      r.add(a.getBoolean("success") ? a.getJSONObject("data").toString() : a.getJSONObject("error").getString("message"));
    }
    return r;
  }

  @Test
  public void initializeQueuesCallsOnOneSdkInitRetriesAfterAFailureAndPassesConsent() throws Exception {
    MainActivity activity = Web.launch(null).get();
    Web web = new Web(activity);
    assertEquals(List.of("gameId missing"), together(web, "UnityFallback", "initialize", "{}"));
    String fails = "init failed (INVALID_ARGUMENT): gameId must be numeric: game";
    // A non-numeric id fails inside UnityAds, and both queued callers get the same message; the
    // failed init leaves the SDK open to a new try.
    assertEquals(List.of(fails, fails), together(web, "UnityFallback", "initialize", "{\"gameId\":\"game\"}", "{\"gameId\":\"game\"}"));
    // One SDK init: the second call's testMode never reaches it.
    String done = "{\"already\":false,\"version\":\"stand-in-1.0\",\"unityTest\":true}";
    // unityTest is true even though the second call passes testMode false.
    assertEquals(List.of(done, done), together(web, "UnityFallback", "initialize",
        "{\"gameId\":\"1234\",\"consent\":{\"gdpr\":true,\"mode\":\"mixed\"}}", "{\"gameId\":\"1234\",\"testMode\":false}"));
    assertEquals(List.of(done), together(web, "UnityFallback", "initialize", "{\"gameId\":\"1234\"}"));
    // mode is empty here, so privacy.mode keeps mixed from initialize; gdpr.consent true also
    // comes from initialize.
    web.data("UnityFallback", "setConsent", "{\"consent\":{\"privacy\":false,\"nonBehavioral\":true,\"mode\":\"\"}}");
    SharedPreferences meta = activity.getSharedPreferences("unityads-metadata", 0);
    // Sorted so the map prints in a fixed order.
    assertEquals("{gdpr.consent=true, privacy.consent=false, privacy.mode=mixed, user.nonbehavioral=true}",
        new java.util.TreeMap<>(meta.getAll()).toString());
  }

  @Test
  public void loadSettlesEveryQueuedCallerFromOneSdkLoad() throws Exception {
    Web web = new Web(Web.launch(null).get());
    web.data("UnityFallback", "initialize", "{\"gameId\":\"1234\"}");
    String loaded = "{\"placementId\":\"rewarded\"}";
    // {} is rejected before it reaches UnityAds, and the two rewarded loads both resolve with the
    // same data.
    assertEquals(List.of("placementId missing", loaded, loaded), together(web, "UnityFallback", "load",
        "{}", "{\"placementId\":\"rewarded\"}", "{\"placementId\":\"rewarded\"}"));
  }

  @Test
  public void showRunsOneAtATimeAndFailsForAPlacementNotLoaded() throws Exception {
    Web web = new Web(Web.launch(null).get());
    web.data("UnityFallback", "initialize", "{\"gameId\":\"1234\"}");
    web.data("UnityFallback", "load", "{\"placementId\":\"rewarded\"}");
    String rewarded = "{\"placementId\":\"rewarded\"}";
    // The second, overlapping show resolves with a failed state rather than rejecting.
    assertEquals(List.of("{\"state\":\"completed\"}", "{\"state\":\"failed\",\"error\":\"already showing\"}"),
        together(web, "UnityFallback", "show", rewarded, rewarded));
    // The completed show removed rewarded from UnityAds' loaded set, so showing it again fails
    // with NOT_READY.
    assertEquals(List.of("placementId missing", "{\"state\":\"failed\",\"error\":\"NOT_READY: placement not loaded\"}"),
        together(web, "UnityFallback", "show", "{}", rewarded));
  }
}

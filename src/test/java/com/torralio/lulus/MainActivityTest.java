/*
 * Launches MainActivity through Web and checks behavior at the activity level: the plugins
 * registered on the bridge, WebView text zoom taken from the font scale, recovery after the
 * renderer dies, back handling that the page answers, and system bar appearance in night mode.
 * Each test builds its own activity. It drives configuration changes through the
 * ActivityController and idles the main looper so posted work runs before it asserts.
 */
package com.torralio.lulus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.os.Looper;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void startsWithAllSevenPluginsAnsweringByName() throws Exception {
    MainActivity activity = Web.launch(null).get();
    // The assertion message is the plugin name, so a missing registration is named directly.
    for (String p : new String[] {"Review", "QuickActions", "Thermal", "DuoHinge", "DeviceAdId", "NavInset", "UnityFallback"}) {
      assertNotNull(p, activity.getBridge().getPlugin(p));
    }
    // data throws unless the call resolves, so an unsupported result still arrives as a success.
    JSONObject r = new Web(activity).data("DeviceAdId", "get", "{}");
    assertEquals("unsupported", r.getString("status"));
  }

  @Test
  public void textZoomFollowsFontScaleClampedTo50And115() {
    // Set before launch so the first zoom already reflects it: 1.3 would give 130, which is
    // clamped to 115.
    RuntimeEnvironment.setFontScale(1.3f);
    ActivityController<MainActivity> c = Web.launch(null);
    MainActivity activity = c.get();
    WebSettings settings = activity.getBridge().getWebView().getSettings();
    assertEquals(115, settings.getTextZoom());
    Configuration conf = new Configuration(activity.getResources().getConfiguration());
    // 0.4 gives 40, raised to the lower bound of 50; 0.85 below gives 85, which lies inside the
    // range and passes unchanged.
    conf.fontScale = 0.4f;
    c.configurationChange(conf);
    assertEquals(50, settings.getTextZoom());
    conf.fontScale = 0.85f;
    c.configurationChange(conf);
    assertEquals(85, settings.getTextZoom());
    // Font scale changes reach the running activity without recreating it.
    assertSame(activity, c.get());
  }

  @Test
  public void rendererGoneRecreatesTwiceThenFinishesAndLaunchReportsIt() throws Exception {
    // A fresh 60 s window.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
    ActivityController<MainActivity> c = Web.launch(null);
    // Read as a baseline, so the final count depends only on the three losses triggered here.
    int before = new Web(c.get()).data("Thermal", "launch", "{}").getInt("gone");
    for (int i = 1; i <= 3; i++) {
      MainActivity activity = c.get();
      WebView view = activity.getBridge().getWebView();
      // The client must report each loss as handled; only the third detail says the renderer
      // crashed.
      assertTrue(activity.getBridge().getWebViewClient().onRenderProcessGone(view, gone(i == 3)));
      // Runs the posted recreate or finish before the checks.
      shadowOf(Looper.getMainLooper()).idle();
      assertNull(view.getParent());
      assertEquals(i == 3, activity.isFinishing());
      // The first two losses recreate the activity, so the controller now holds a new instance.
      if (i < 3) assertNotSame(activity, c.get());
    }
    // The next start reports them.
    JSONObject launch = new Web(Web.launch(null).get()).data("Thermal", "launch", "{}");
    assertEquals(before + 3, launch.getInt("gone"));
    // gw reads crash, matching the third loss, the only one whose detail reported a crash.
    assertEquals("crash", launch.getString("gw"));
  }

  private static RenderProcessGoneDetail gone(boolean crash) {
    return new RenderProcessGoneDetail() {
      @Override
      public boolean didCrash() {
        return crash;
      }

      @Override
      public int rendererPriorityAtExit() {
        return 0;
      }
    };
  }

  @Test
  public void backMovesTheTaskBackUnlessTheWebAnswersTrue() {
    MainActivity activity = Web.launch(null).get();
    ShadowWebView view = shadowOf(activity.getBridge().getWebView());
    activity.onBackPressed();
    // Back asks the page through CDP.androidBack(), and the callback's answer decides what
    // happens.
    assertTrue(view.getLastEvaluatedJavascript().contains("CDP.androidBack()"));
    view.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertFalse(shadowOf(activity).isTaskMovedToBack());
    activity.onBackPressed();
    // Any answer other than true, here null, moves the task to the back.
    view.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
    assertTrue(shadowOf(activity).isTaskMovedToBack());
  }

  @Test
  public void systemBarIconsAreLightInNightModeOnly() {
    ActivityController<MainActivity> c = Web.launch(null);
    MainActivity activity = c.get();
    WindowInsetsControllerCompat bars = WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView());
    Configuration conf = new Configuration(activity.getResources().getConfiguration());
    for (boolean night : new boolean[] {true, false}) {
      // Keeps the normal UI type and switches only the night bits, with one configuration change
      // per value.
      conf.uiMode = Configuration.UI_MODE_TYPE_NORMAL | (night ? Configuration.UI_MODE_NIGHT_YES : Configuration.UI_MODE_NIGHT_NO);
      c.configurationChange(conf);
      shadowOf(Looper.getMainLooper()).idle();
      // A light appearance means dark icons for a light background, so night mode must turn it off
      // to get light icons.
      assertEquals(!night, bars.isAppearanceLightStatusBars());
      assertEquals(!night, bars.isAppearanceLightNavigationBars());
    }
  }
}

package com.torralio.lulus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void startsWithAllSevenPluginsAnsweringByName() throws Exception {
    MainActivity activity = Web.launch(null).get();
    for (String p : new String[] {"Review", "QuickActions", "Thermal", "DuoHinge", "DeviceAdId", "NavInset", "UnityFallback"}) {
      assertNotNull(p, activity.getBridge().getPlugin(p));
    }
    Web web = new Web(activity);
    JSONObject r = web.data("DeviceAdId", "get", "{}");
    assertEquals("unsupported", r.getString("status"));
    assertTrue(web.data("QuickActions", "pending", "{}").length() == 0);
  }
}

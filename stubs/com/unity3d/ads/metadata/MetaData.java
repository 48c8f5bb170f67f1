// Stand-in for the Unity Ads SDK (see com.unity3d.ads.UnityAds): committed entries are kept in
// shared preferences of the stand-in's own, "unityads-metadata".
package com.unity3d.ads.metadata;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class MetaData {

  private final SharedPreferences store;
  private final Map<String, Object> entries = new HashMap<>();

  public MetaData(Context context) {
    store = context.getSharedPreferences("unityads-metadata", Context.MODE_PRIVATE);
  }

  public void set(String key, Object value) {
    entries.put(key, value);
  }

  public void commit() {
    SharedPreferences.Editor e = store.edit();
    for (Map.Entry<String, Object> en : entries.entrySet()) {
      if (en.getValue() instanceof Boolean) e.putBoolean(en.getKey(), (Boolean) en.getValue());
      else e.putString(en.getKey(), String.valueOf(en.getValue()));
    }
    e.apply();
  }
}

package com.torralio.lulus;

import android.content.Intent;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

// Dynamic app shortcuts. A tapped shortcut is delivered to the web as an "action" event,
// or kept for pending() when no listener is registered yet.
@CapacitorPlugin(name = "QuickActions")
public class QuickActionsPlugin extends Plugin {

  static final String ACTION = "com.torralio.lulus.SHORTCUT";
  static final String EXTRA = "type";
  private static final int MAX = 4; // maximum number of shortcuts set

  /**
   * Only one type is held; a second tap before pending() overwrites the first.
   */
  private String pendingType = null;

  @Override
  public void load() {
    if (getActivity() != null) {
      deliver(getActivity().getIntent());
    }
  }

  @Override
  protected void handleOnNewIntent(Intent intent) {
    super.handleOnNewIntent(intent);
    deliver(intent);
  }

  private void deliver(Intent intent) {
    if (intent == null || !ACTION.equals(intent.getAction())) return;
    String type = intent.getStringExtra(EXTRA);
    // Consume it so the same intent isn't delivered again.
    intent.setAction(Intent.ACTION_MAIN);
    if (type == null || type.isEmpty()) return;
    if (hasListeners("action")) {
      JSObject e = new JSObject(); e.put("type", type);
      notifyListeners("action", e);
    } else {
      pendingType = type; // no listener yet — web queries pending() once it's ready
    }
  }

  /** Returns and clears the shortcut type tapped before the web's listener existed. */
  @PluginMethod
  public void pending(PluginCall call) {
    // Reading clears the value, so a second call returns no type.
    JSObject r = new JSObject(); r.put("type", pendingType);
    pendingType = null;
    call.resolve(r);
  }

  // Truncate a label longer than max to max - 1 chars plus an ellipsis.
  private static String clip(String t, int max) {
    // Example with max 12: a 21-character title becomes its first 11 characters, trimmed, plus
    // "…", so 12 at most.
    return t.length() > max ? t.substring(0, max - 1).trim() + "…" : t;
  }

  @PluginMethod
  public void set(PluginCall call) {
    JSArray items = call.getArray("items", new JSArray());
    List<ShortcutInfoCompat> out = new ArrayList<>();
    // Skipped items do not count toward MAX, so the first four valid items are kept.
    for (int i = 0; i < items.length() && out.size() < MAX; i++) {
      JSONObject it = items.optJSONObject(i);
      if (it == null) continue;
      String type = it.optString("type", "");
      String title = it.optString("title", "");
      if (type.isEmpty() || title.isEmpty()) continue;

      Intent intent = new Intent(getContext(), MainActivity.class)
          .setAction(ACTION)
          .putExtra(EXTRA, type)
          // Reuse the activity if it is already on top.
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

      // The type doubles as the shortcut ID and comes back as the intent extra.
      out.add(new ShortcutInfoCompat.Builder(getContext(), type)
          .setShortLabel(clip(title, 12))
          .setLongLabel(clip(title, 25))
          .setIcon(IconCompat.createWithResource(getContext(), R.mipmap.ic_launcher))
          .setIntent(intent)
          .build());
    }
    try {
      // Replaces the dynamic shortcut set.
      ShortcutManagerCompat.setDynamicShortcuts(getContext(), out);
      JSObject r = new JSObject(); r.put("count", out.size());
      call.resolve(r);
    } catch (Exception e) {
      call.reject("shortcuts failed");
    }
  }
}

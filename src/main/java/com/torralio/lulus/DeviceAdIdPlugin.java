/*
 * Two bridge calls resolve without ever rejecting: get answers a fixed status, and env reads this
 * app's own manifest flags and installer record, where a lookup failure only changes which keys
 * are returned.
 */
package com.torralio.lulus;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

// Reports the debuggable flag and the installing package; the advertising ID itself is
// reported as unsupported.
@CapacitorPlugin(name = "DeviceAdId")
public class DeviceAdIdPlugin extends Plugin {

  @PluginMethod
  public void get(PluginCall call) {
    JSObject r = new JSObject();
    r.put("status", "unsupported");
    call.resolve(r);
  }

  @PluginMethod
  public void env(PluginCall call) {
    Context ctx = getContext();
    // Bitmask test: any nonzero result means the debuggable bit is set in the application flags.
    boolean debug = (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    String source = "";
    // Only the catch clears this, so a null installer still yields an empty string, while a thrown
    // lookup drops the key.
    boolean hasSource = true;
    try {
      PackageManager pm = ctx.getPackageManager();
      String pkg = ctx.getPackageName();
      // API 30 added getInstallSourceInfo, and older levels use getInstallerPackageName instead.
      if (Build.VERSION.SDK_INT >= 30) {
        InstallSourceInfo info = pm.getInstallSourceInfo(pkg);
        source = info.getInstallingPackageName();
      } else {
        source = pm.getInstallerPackageName(pkg);
      }
      if (source == null) source = "";
    } catch (Exception e) {
      hasSource = false; // unknown; installer is omitted from the result
    }
    JSObject r = new JSObject();
    r.put("debug", debug);
    if (hasSource) r.put("installer", source);
    call.resolve(r);
  }
}

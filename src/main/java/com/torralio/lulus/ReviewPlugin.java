package com.torralio.lulus;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

@CapacitorPlugin(name = "Review")
public class ReviewPlugin extends Plugin {

  /**
   * Launches the Play in-app review flow. Resolves with `asked: true` once the launched flow
   * completes, and with `asked: false` if the request failed or there is no activity.
   */
  @PluginMethod
  public void request(PluginCall call) {
    ReviewManager mgr = ReviewManagerFactory.create(getContext());
    mgr.requestReviewFlow().addOnCompleteListener(task -> {
      // The activity is checked after the asynchronous request because it may have gone away
      // meanwhile.
      if (!task.isSuccessful() || getActivity() == null) {
        resolve(call, false);
        return;
      }
      ReviewInfo info = task.getResult();
      // The completion listener runs on success and failure alike. So asked: true does not mean a
      // dialog appeared or a review was left.
      mgr.launchReviewFlow(getActivity(), info).addOnCompleteListener(t -> resolve(call, true));
    });
  }

  private static void resolve(PluginCall call, boolean asked) {
    JSObject r = new JSObject();
    r.put("asked", asked);
    call.resolve(r);
  }
}

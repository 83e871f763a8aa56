/*
 * Static methods for the Unity bridge that reach the SDK's consent flow manager through Unity's
 * current activity. Status queries return the int value of their enum. When the consent flow
 * finishes, a message is sent to a Unity object looked up by name. Callbacks reach Unity only
 * after initialize has installed the forwarding listener.
 */
package com.brivirex.sdk.unity;

import android.os.AsyncTask;

import com.brivirex.sdk.CandlestickSdk;
import com.brivirex.sdk.consent.ConsentFlowManagerListener;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class ConsentFlowManagerPlugin {
  private static final String TAG = "ConsentFlowManagerPlugin";

  /**
   * The Unity GameObject that receives callbacks, looked up by this exact name.
   */
  private static final String CALLBACKS_OBJECT_NAME = "CSConsentFlowManagerCallbacks";

  /**
   * One shared listener instance, so calling initialize again installs the same object.
   */
  private static final ConsentFlowManagerListener forwardingListener =
      new ForwardingConsentFlowManagerListener();

  public static void initialize() {
    // Just set the listener in the public API
    CandlestickSdk.getInstance(UnityPlayer.currentActivity)
        .getConsentFlowManager()
        .setListener(forwardingListener);
  }

  public static void resetUserConsent() {
    CandlestickSdk.getInstance(UnityPlayer.currentActivity)
        .getConsentFlowManager()
        .resetUserConsent();
  }

  public static void presentSignUpFlow(String source) {
    CandlestickSdk.getInstance(UnityPlayer.currentActivity)
        .getConsentFlowManager()
        .presentSignUpFlow(UnityPlayer.currentActivity, source);
  }

  /**
   * Only the numeric value crosses the bridge, so the Unity side must map it back to a status.
   */
  public static int getUserConsentStatus() {
    return CandlestickSdk.getInstance(UnityPlayer.currentActivity)
        .getConsentFlowManager()
        .getUserConsentStatus()
        .value;
  }

  public static int getConsentFlowAvailability() {
    return CandlestickSdk.getInstance(UnityPlayer.currentActivity)
        .getConsentFlowManager()
        .getConsentFlowAvailability()
        .value;
  }

  private static void UnitySendMessageAsync(String method, JSONObject arg) {
    UnitySendMessageAsync(method, arg.toString());
  }

  /**
   * Sending runs on AsyncTask's thread pool rather than the caller's thread, so messages may
   * arrive in any order.
   */
  private static void UnitySendMessageAsync(String method, String arg) {
    AsyncTask.THREAD_POOL_EXECUTOR.execute(
        () -> UnityPlayer.UnitySendMessage(CALLBACKS_OBJECT_NAME, method, arg));
  }

  private static class ForwardingConsentFlowManagerListener implements ConsentFlowManagerListener {
    @Override
    public void onConsentFlowFinished() {
      // The event carries no data, so an empty string is sent as the argument.
      UnitySendMessageAsync("ForwardOnConsentFlowFinished", "");
    }
  }
}

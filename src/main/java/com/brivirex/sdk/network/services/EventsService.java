/*
 * Builds JSON POST requests that report SDK events to the Adjust API base URL from the config, and
 * hands them to the shared HTTP client. Event tracking is fire and forget, with a no-op callback
 * subscribed. Init tracking returns a call whose response is turned into a map for the caller.
 */
package com.brivirex.sdk.network.services;

import com.brivirex.sdk.internal.completable.CallAdapter;
import com.brivirex.sdk.internal.async.Call;
import com.brivirex.sdk.internal.config.ApiConfig;
import com.brivirex.sdk.internal.http.BaseNetworkService;
import com.brivirex.sdk.internal.http.HttpRequest;
import com.brivirex.sdk.internal.http.HttpResponse;
import com.brivirex.sdk.internal.tracking.AdjustEvent;
import com.brivirex.sdk.internal.tracking.SdkInitParams;
import com.brivirex.sdk.utils.StringUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Network service to track SDK events.
 */
public final class EventsService {
  /**
   * A fixed path segment, built once when the class loads. The init URL is the API base followed
   * by this path.
   */
  public static final String initPath =
      String.format("/event/sdk_init/%s", "mAU9wNbMWxIlb97VQjb218UUmJsMCj84atpik6QfInM=");
  public static final String adjustPath =
      String.format("/%s/sdk/event/", "mAU9wNbMWxIlb97VQjb218UUmJsMCj84atpik6QfInM=");

  public final BaseNetworkService client;
  public final ApiConfig apiConfig;

  /**
   * Creates a EventService object.
   *
   * @param client    The HTTP client
   * @param apiConfig API config object
   */
  public EventsService(BaseNetworkService client, ApiConfig apiConfig) {
    this.client = client;
    this.apiConfig = apiConfig;
  }

  /**
   * Tracks an Adjust event via POST request.
   *
   * @param event Event to track
   */
  @SuppressWarnings("CheckReturnValue")
  public void trackAdjustEvent(AdjustEvent event) {
    HttpRequest.Builder builder = new HttpRequest.Builder("POST");
    // The event's id is URL-encoded before it is appended after the trailing slash of the event
    // path.
    builder.url = apiConfig.getAdjustApi() + adjustPath + StringUtils.encodeUrlString(event.adjustId);

    String body;
    try {
      JSONObject json = new JSONObject();
      // Callback params go in first, so a param with the same name as a fixed field below, such as
      // platform, is overwritten by that field.
      for (Map.Entry<String, String> entry : event.callbackParams.entrySet()) {
        json.put(entry.getKey(), entry.getValue());
      }

      body = json
          .put("inGameUserId", event.inGameUserId)
          .put("packageName", event.packageName)
          .put("initId", event.initId)
          .put("environment", event.environment)
          .put("apiEnvironment", event.apiEnvironment)
          .put("platform", "android")
          .toString();
    } catch (JSONException e) {
      // JSON errors are rethrown as unchecked exceptions, so callers handle no checked exception.
      throw new RuntimeException("Unable to create JSON AdjustEvent", e);
    }
    builder.body = body;
    HttpRequest httpRequest = new HttpRequest(builder);

    // The result and any error are dropped by the no-op callback, so the caller never learns
    // whether the request failed.
    new CallAdapter<>(client.sendRequest(httpRequest))
        .subscribe(new NoOpRequestCallback());
  }

  /**
   * Tracks the SDK init Event.
   *
   * @param params The SdkInitParams to log
   * @return Response received from the server API
   */
  public Call<Map<String, String>> trackSdkInit(SdkInitParams params) {
    HttpRequest.Builder builder = new HttpRequest.Builder("POST");
    builder.url = apiConfig.getAdjustApi() + initPath;
    // Marked as a priority request, unlike the event tracking above.
    builder.priorityRequest = true;

    String body;
    try {
      // The optional values use putOpt, which leaves the key out when gaid or the app set id is
      // null. A null abEvent is sent as N/A instead.
      body = new JSONObject()
          .put("packageName", params.packageName)
          .put("platform", "ANDROID")
          .put("deviceId", params.deviceId)
          .put("inGameUserId", params.inGameUserId)
          .put("sdkVersion", params.sdkVersion)
          .put("isTrackingEnabled", params.advertisingInfo.isTrackingEnabled())
          .put("environment", params.environment)
          .put("userAccountId", params.userAccountId)
          .put("attStatus", "N/A")
          .putOpt("gaid", params.advertisingInfo.gaid)
          .putOpt("appSetId", params.appSetIdInfo.appSetId)
          .put("cfAvailable", params.cfAvailable)
          .put("abEvent", params.abEvent != null ? params.abEvent : "N/A")
          .toString();
    } catch (JSONException e) {
      throw new RuntimeException("Unable to create JSON SdkInitEvent", e);
    }
    builder.body = body;
    HttpRequest httpRequest = new HttpRequest(builder);

    // Unlike event tracking, the caller gets the call back, with its response converted to a map
    // of strings.
    return client.sendRequest(httpRequest)
        .map(HttpResponse::toMap);
  }
}

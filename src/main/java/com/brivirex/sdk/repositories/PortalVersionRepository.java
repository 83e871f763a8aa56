package com.brivirex.sdk.repositories;

import androidx.core.util.Consumer;

import com.brivirex.sdk.internal.config.AppInfo;
import com.brivirex.sdk.internal.config.ExperimentsDependencies;
import com.brivirex.sdk.internal.config.SdkBuildInfo;
import com.brivirex.sdk.internal.reactive.Call;
import com.brivirex.sdk.internal.reactive.Completable;
import com.brivirex.sdk.internal.scheduling.UiSchedulers;
import com.brivirex.sdk.portal.otaupdate.GetLatestPortalVersionRequest;
import com.brivirex.sdk.portal.otaupdate.GetLatestPortalVersionResponse;
import com.brivirex.sdk.portal.otaupdate.RemotePortalVersionService;

/**
 * Use this class to fetch a Portal Version
 */
public class PortalVersionRepository {
  public final AppInfo appInfo;
  public final ExperimentsDependencies executor;
  public final SdkBuildInfo requestFactory;
  public final RemotePortalVersionService versionService;

  public PortalVersionRepository(
      AppInfo appInfo,
      ExperimentsDependencies executor,
      SdkBuildInfo requestFactory,
      RemotePortalVersionService versionService) {
    this.appInfo = appInfo;
    this.executor = executor;
    this.requestFactory = requestFactory;
    this.versionService = versionService;
  }

  /**
   * The SDK version name comes from the value emitted upstream, and the third argument is always
   * the fixed string "2.1.20".
   */
  private GetLatestPortalVersionRequest buildRequest(String sdkVersionName) throws Exception {
    return new GetLatestPortalVersionRequest(appInfo.appId, sdkVersionName, "2.1.20");
  }

  /**
   * Each value from executor.source becomes a request, which is then resolved to the remote
   * version string.
   */
  public Call<String> getRemotePortalVersionString() {
    return executor.source
        .map(this::buildRequest)
        .flatMap(this::fetchRemoteVersion);
  }

  private Completable fetchRemoteVersion(GetLatestPortalVersionRequest request) throws Exception {
    // Keeps only the version string from the service response.
    return versionService.getLatestPortalVersion(request).map(GetLatestPortalVersionResponse::getVersion);
  }

  public void getRemotePortalVersionString(Consumer<String> successConsumer, Consumer<Throwable> errorConsumer) {
    // Callback form: observeOn(UiSchedulers.mainThread()) is applied before subscribing, so
    // VersionCallback receives the result and passes it on to the consumers after that switch.
    getRemotePortalVersionString().observeOn(UiSchedulers.mainThread()).subscribe(new VersionCallback(successConsumer, errorConsumer));
  }
}

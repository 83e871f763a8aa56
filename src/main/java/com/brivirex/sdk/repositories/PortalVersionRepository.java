package com.brivirex.sdk.repositories;

import androidx.core.util.Consumer;

import com.brivirex.sdk.BuildConfig;
import com.brivirex.sdk.internal.data.AppStorage;
import com.brivirex.sdk.internal.config.ExperimentsDependencies;
import com.brivirex.sdk.internal.config.SdkBuildInfo;
import com.brivirex.sdk.internal.async.Call;
import com.brivirex.sdk.internal.schedulers.Schedulers;
import com.brivirex.sdk.portal.otaupdate.GetLatestPortalVersionRequest;
import com.brivirex.sdk.portal.otaupdate.GetLatestPortalVersionResponse;
import com.brivirex.sdk.portal.otaupdate.RemotePortalVersionService;

/**
 * Use this class to fetch a Portal Version
 */
public class PortalVersionRepository {
  public final AppStorage appInfo;
  public final ExperimentsDependencies installationIdRepository;
  public final SdkBuildInfo sdkBuildInfo;
  public final RemotePortalVersionService versionService;

  public PortalVersionRepository(
      AppStorage appInfo,
      ExperimentsDependencies installationIdRepository,
      SdkBuildInfo sdkBuildInfo,
      RemotePortalVersionService versionService) {
    this.appInfo = appInfo;
    this.installationIdRepository = installationIdRepository;
    this.sdkBuildInfo = sdkBuildInfo;
    this.versionService = versionService;
  }

  /**
   * The installation id comes from the value emitted upstream, and the third argument is always
   * this build's SDK version name.
   */
  private GetLatestPortalVersionRequest buildRequest(String installationId) throws Exception {
    return new GetLatestPortalVersionRequest(appInfo.appId, installationId, BuildConfig.SDK_VERSION_NAME);
  }

  /**
   * Each value from installationIdRepository.installationIdCall becomes a request, which is then
   * resolved to the remote version string.
   */
  public Call<String> getRemotePortalVersionString() {
    return installationIdRepository.installationIdCall
        .map(this::buildRequest)
        .flatMap(this::fetchRemoteVersion);
  }

  private Call<String> fetchRemoteVersion(GetLatestPortalVersionRequest request) throws Exception {
    // Keeps only the version string from the service response.
    return versionService.getLatestPortalVersion(request).map(GetLatestPortalVersionResponse::getVersion);
  }

  public void getRemotePortalVersionString(Consumer<String> successConsumer, Consumer<Throwable> errorConsumer) {
    // Callback form: observeOn(Schedulers.mainThread()) is applied before subscribing, so
    // VersionCallback receives the result and passes it on to the consumers after that switch.
    getRemotePortalVersionString().observeOn(Schedulers.mainThread()).subscribe(new VersionCallback(successConsumer, errorConsumer));
  }
}

package com.brivirex.sdk.network.services;

import com.brivirex.sdk.experiments.ExperimentsVariantsRequest;
import com.brivirex.sdk.experiments.ExperimentsVariantsResponse;
import com.brivirex.sdk.internal.async.Call;
import com.brivirex.sdk.internal.config.ApiConfig;
import com.brivirex.sdk.internal.http.BaseNetworkService;
import com.brivirex.sdk.internal.http.HttpRequest;

import java.util.Collections;
import java.util.Map;

/** A service that fetches experiment information. */
public final class ExperimentsVariantsService {
  /**
   * The API variant segment is fixed in the path and does not follow the sdk-version header.
   */
  public static final String variantsPath =
      String.format("/v2/sdk/variants/%s/json-payload", "android-v2.1.0");

  public final ApiConfig apiConfig;
  public final BaseNetworkService client;

  /**
   * ExperimentsVariantsService constructor
   *
   * @param apiConfig api configuration
   * @param client network client
   */
  public ExperimentsVariantsService(ApiConfig apiConfig, BaseNetworkService client) {
    this.apiConfig = apiConfig;
    this.client = client;
  }

  /**
   * A call to fetch experiment information.
   *
   * @param request contains all information for the request (installation id)
   * @return Response from server
   */
  public Call<ExperimentsVariantsResponse> getVariants(ExperimentsVariantsRequest request) {
    // installationId is the only query parameter, and the map cannot be changed later.
    Map<String, String> queryParams = Collections.singletonMap(
        "installationId", request.getInstallationId());

    HttpRequest.Builder builder = new HttpRequest.Builder("GET");
    builder.url = apiConfig.getExperimentsApi() + variantsPath;
    builder.queryParams = queryParams;
    // Connection wait is capped at 2000 ms, that is 2 s, and fastFail is set.
    builder.connectTimeoutMs = 2000L;
    builder.fastFail = true;
    HttpRequest httpRequest = new HttpRequest(builder);

    // Bad responses become errors before parsing, so the parser and fromJson only see responses
    // that passed the check.
    return client.sendRequest(httpRequest)
        .flatMap(client::throwOnBadResponse)
        .flatMap(client::parseStandardJsonResponse)
        .map(ExperimentsVariantsResponse::fromJson);
  }
}

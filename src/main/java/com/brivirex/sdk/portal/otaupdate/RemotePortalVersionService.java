/*
 * Asks the versions API for the latest portal version. It builds a GET to the experiments base URL
 * plus /versions/sdk-ui with the request's query map, then chains the client's bad-response check,
 * standard JSON parsing and conversion into GetLatestPortalVersionResponse.
 */
package com.brivirex.sdk.portal.otaupdate;

import com.brivirex.sdk.internal.async.Call;
import com.brivirex.sdk.internal.http.BaseNetworkService;
import com.brivirex.sdk.internal.http.HttpRequest;
import com.brivirex.sdk.internal.config.ApiConfig;

public class RemotePortalVersionService {

    public final BaseNetworkService client;
    public final ApiConfig config;

    public RemotePortalVersionService(BaseNetworkService client, ApiConfig config) {
        this.client = client;
        this.config = config;
    }

    public Call<GetLatestPortalVersionResponse> getLatestPortalVersion(GetLatestPortalVersionRequest request) {

        HttpRequest.Builder builder = new HttpRequest.Builder("GET");
        builder.url = config.getExperimentsApi() + "/versions/sdk-ui";
        builder.queryParams = request.toQueryParameters();
        HttpRequest httpRequest = new HttpRequest(builder);

        // The steps are chained in order, so parsing only sees responses that have passed
        // throwOnBadResponse.
        return client.sendRequest(httpRequest)
                .flatMap(client::throwOnBadResponse)
                .flatMap(client::parseStandardJsonResponse)
                .map(GetLatestPortalVersionResponse::fromJson);
    }
}

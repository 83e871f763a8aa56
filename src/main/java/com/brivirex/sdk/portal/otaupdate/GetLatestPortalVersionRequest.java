/*
 * Carries the three values a portal version lookup sends and turns them into a query map, adding a
 * fixed "platform" entry of "ANDROID".
 */
package com.brivirex.sdk.portal.otaupdate;

import java.util.HashMap;
import java.util.Map;

public class GetLatestPortalVersionRequest {

    public final String packageName;
    public final String installationId;
    public final String sdkVersion;

    public GetLatestPortalVersionRequest(String packageName, String installationId, String sdkVersion) {
        this.packageName = packageName;
        this.installationId = installationId;
        this.sdkVersion = sdkVersion;
    }

    /**
     * Builds a new HashMap on every call, so a caller may change the returned map freely.
     */
    public Map<String, String> toQueryParameters() {
        Map<String, String> params = new HashMap<>();
        params.put("packageName", packageName);
        params.put("platform", "ANDROID");
        params.put("installationId", installationId);
        params.put("sdkVersion", sdkVersion);
        return params;
    }
}

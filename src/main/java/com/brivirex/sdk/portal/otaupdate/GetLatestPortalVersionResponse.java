/*
 * Parses the latest portal version reply, taking the version string from the JSON key "ui". Both
 * overloads turn a JSONException into an unchecked RuntimeException that keeps the cause.
 */
package com.brivirex.sdk.portal.otaupdate;

import org.json.JSONException;
import org.json.JSONObject;

public class GetLatestPortalVersionResponse {

    public final String version;

    public GetLatestPortalVersionResponse(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }

    public static GetLatestPortalVersionResponse fromJson(String s) {
        try {
            // The string overload only parses text and then defers to the JSONObject overload, so
            // both read the same key.
            return fromJson(new JSONObject(s));
        } catch (JSONException e) {
            throw new RuntimeException("Unable to parse JSON GetLatestPortalVersionResponse", e);
        }
    }

    public static GetLatestPortalVersionResponse fromJson(JSONObject json) {
        try {
            // getString throws when "ui" is missing, which surfaces as the RuntimeException below.
            String version = json.getString("ui");
            return new GetLatestPortalVersionResponse(version);
        } catch (JSONException e) {
            throw new RuntimeException("Unable to parse JSONObject GetLatestPortalVersionResponse", e);
        }
    }
}

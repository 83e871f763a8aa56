package com.brivirex.sdk.internal.http;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Status and body of an HTTP answer. */
public final class HttpResponse {
    public final int status;
    @NonNull public final String body;

    public HttpResponse(int status, String body) {
        this.status = status;
        this.body = body != null ? body : "";
    }

    public boolean isSuccessful() {
        return status >= 200 && status < 300;
    }

    /**
     * The body's JSON object as a string map (nested values as their JSON text). An empty body
     * gives an empty map; a body that is not a JSON object is an error.
     */
    public Map<String, String> toMap() throws JSONException {
        if (body.trim().isEmpty()) {
            return Collections.emptyMap();
        }
        JSONObject json = new JSONObject(body);
        Map<String, String> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, json.isNull(key) ? null : String.valueOf(json.get(key)));
        }
        return map;
    }
}

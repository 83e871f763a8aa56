/*
 * Turns a JSON object whose keys name close-button actions into a map from each key to a redirect
 * action or a dispatch-event action, and holds that map for callers. fromJson walks every key. It
 * skips keys that StringUtils.isValidString rejects and keys whose value is not a JSON object,
 * then picks the action kind from the nested "type" string. The no-argument constructor gives an
 * empty map, so a fresh behavior has no actions.
 */
package com.brivirex.sdk.portal;

import com.brivirex.sdk.utils.StringUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents what should happen when clicking on the close button
 */
public class CloseButtonBehavior {
    /**
     * Common type for the map values. It adds no methods, so callers tell the two action kinds
     * apart with instanceof.
     */
    public interface Action {
        String Type = "type";
    }

    public static final class DispatchEventAction implements Action {
        public final JSONObject payload;

        public DispatchEventAction(JSONObject payload) {
            this.payload = payload;
        }

        public JSONObject getPayload() {
            return this.payload;
        }
    }

    public static final class RedirectAction implements Action {
        public final String to;

        public RedirectAction(String to) {
            this.to = to;
        }

        public String getTo() {
            return to;
        }
    }

    public final Map<String, Action> actions;

    public static CloseButtonBehavior fromJson(JSONObject json) throws JSONException {
        Map<String, Action> map = new HashMap<>();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String key = it.next();
            if (!StringUtils.isValidString(key)) {
                continue;
            }
            JSONObject action = json.optJSONObject(key);
            if (action == null) {
                continue;
            }
            // optString gives an empty string when "type" is absent, so such entries are dropped,
            // as is any type other than the two below, without failing the parse.
            String type = action.optString("type");
            if ("redirect".equals(type)) {
                // Unlike the lookups above, getString and getJSONObject throw JSONException when
                // the field is missing, which aborts the whole parse and not just this entry. For
                // example, {"a":{"type":"redirect"}} throws instead of giving an empty behavior.
                String to = action.getString("to");
                map.put(key, new RedirectAction(to));
            } else if ("dispatchEvent".equals(type)) {
                JSONObject payload = action.getJSONObject("payload");
                map.put(key, new DispatchEventAction(payload));
            }
        }
        return new CloseButtonBehavior(map);
    }

    public CloseButtonBehavior() {
        this(Collections.emptyMap());
    }

    public CloseButtonBehavior(Map<String, Action> actions) {
        this.actions = actions;
    }

    public Map<String, Action> getActions() {
        return actions;
    }
}

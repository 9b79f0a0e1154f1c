package io.evdezo.core.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Evdezo SDK's JSON object (no registry serves it): MarginPaddingHelper reads it
 * through JSONObject's has and optString.
 */
public class CoreJSONObject extends JSONObject {
    public CoreJSONObject(String json) throws JSONException {
        super(json);
    }
}

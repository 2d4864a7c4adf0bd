package com.facebook;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's GraphResponse: the JSON body of a Graph answer, null when the
 * request failed.
 */
public class GraphResponse {

    private final JSONObject _jsonObject;

    GraphResponse(JSONObject jsonObject) {
        _jsonObject = jsonObject;
    }

    /**
     * Has no getError here, unlike the SDK's GraphResponse, so a failed request shows only as null
     * JSON.
     */
    public JSONObject getJSONObject() {
        return _jsonObject;
    }
}

package com.evsavio.android;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the JSON data of a successful EvsaVio API response.
 */
public interface JSONResponseHandler {
    /**
     * Only OK answers reach this; in the executor test a 401 reaches neither handler.
     */
    void handleResponse(JSONObject json) throws JSONException;
}

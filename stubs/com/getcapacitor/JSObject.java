// Stand-in for Capacitor: the bridge's JSON object.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
    public JSObject() {
    }

    public JSObject(String json) throws JSONException {
        super(json);
    }

    public JSObject put(String key, String value) {
        return set(key, value);
    }

    @Override
    public JSObject put(String key, boolean value) {
        return set(key, value);
    }

    @Override
    public JSObject put(String key, int value) {
        return set(key, value);
    }

    private JSObject set(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException e) {
            // This stub turns a JSONException into an IllegalArgumentException, whereas
            // Capacitor's JSObject ignores it.
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}

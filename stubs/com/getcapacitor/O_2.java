// Stand-in for Capacitor: the bridge's JSON object.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class O_2 extends JSONObject {
    public O_2() {
    }

    public O_2(String json) throws JSONException {
        super(json);
    }

    public O_2 m(String key, String value) {
        return set(key, value);
    }

    @Override
    public O_2 put(String key, boolean value) {
        return set(key, value);
    }

    @Override
    public O_2 put(String key, int value) {
        return set(key, value);
    }

    private O_2 set(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}

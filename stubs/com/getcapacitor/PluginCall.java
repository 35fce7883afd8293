// Stand-in for Capacitor: one call from the app, with its options and where its answers go.
package com.getcapacitor;

import java.util.function.Consumer;

public class PluginCall {
    private final JSObject options;
    private final Consumer<JSObject> onResolve;
    private final Consumer<String> onReject;

    public PluginCall(JSObject options, Consumer<JSObject> onResolve, Consumer<String> onReject) {
        this.options = options;
        this.onResolve = onResolve;
        this.onReject = onReject;
    }

    public String getString(String key) {
        return options.optString(key, null);
    }

    public void resolve(JSObject result) {
        onResolve.accept(result);
    }

    public void reject(String message) {
        onReject.accept(message);
    }
}

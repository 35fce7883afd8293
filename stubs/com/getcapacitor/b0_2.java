// Stand-in for Capacitor: one call from the app, with its options and where its answers go.
package com.getcapacitor;

import java.util.function.Consumer;

public class b0_2 {
    private final O_2 options;
    private final Consumer<O_2> onResolve;
    private final Consumer<String> onReject;

    public b0_2(O_2 options, Consumer<O_2> onResolve, Consumer<String> onReject) {
        this.options = options;
        this.onResolve = onResolve;
        this.onReject = onReject;
    }

    public String s(String key) {
        return options.optString(key, null);
    }

    public void E(O_2 result) {
        onResolve.accept(result);
    }

    public void w(String message) {
        onReject.accept(message);
    }
}

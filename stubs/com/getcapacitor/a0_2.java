// Stand-in for Capacitor: the base of a plug-in, joined to its Bridge.
package com.getcapacitor;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import t4.b_2;
import t4.c_2;

public class a0_2 {
    private final Map<String, List<Consumer<O_2>>> listeners = new ConcurrentHashMap<>();
    Bridge bridge;

    public Context getContext() {
        return bridge.getActivity();
    }

    public Bridge getBridge() {
        return bridge;
    }

    public void addListener(String eventName, Consumer<O_2> listener) {
        listeners.computeIfAbsent(eventName, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    protected void notifyListeners(String eventName, O_2 data) {
        for (Consumer<O_2> listener : listeners.getOrDefault(eventName, List.of())) {
            listener.accept(data);
        }
    }

    public void startActivityForResult(b0_2 call, Intent intent, String callbackName) {
        bridge.getActivity().startActivityForResult(intent, bridge.saveRequest(this, call, callbackName));
    }

    public void requestPermissionForAlias(String alias, b0_2 call, String callbackName) {
        List<String> permissions = new ArrayList<>();
        for (c_2 permission : getClass().getAnnotation(b_2.class).permissions()) {
            if (permission.alias().equals(alias)) {
                permissions.addAll(List.of(permission.strings()));
            }
        }
        bridge.getActivity().requestPermissions(permissions.toArray(new String[0]),
                bridge.saveRequest(this, call, callbackName));
    }
}

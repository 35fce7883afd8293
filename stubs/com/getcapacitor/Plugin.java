// Stand-in for Capacitor: the base of a plug-in, joined to its Bridge.
package com.getcapacitor;

import android.content.Context;
import android.content.Intent;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class Plugin {
    private final Map<String, List<Consumer<JSObject>>> listeners = new ConcurrentHashMap<>();
    Bridge bridge;

    public Context getContext() {
        return bridge.getActivity();
    }

    public Bridge getBridge() {
        return bridge;
    }

    /**
     * Listeners here are Java consumers, called directly on the notifying thread. In Capacitor,
     * addListener is a method the app calls, and events go to the JavaScript side.
     */
    public void addListener(String eventName, Consumer<JSObject> listener) {
        listeners.computeIfAbsent(eventName, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    protected void notifyListeners(String eventName, JSObject data) {
        for (Consumer<JSObject> listener : listeners.getOrDefault(eventName, List.of())) {
            listener.accept(data);
        }
    }

    public void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
        bridge.getActivity().startActivityForResult(intent, bridge.saveRequest(this, call, callbackName));
    }

    public void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        List<String> permissions = new ArrayList<>();
        for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            if (permission.alias().equals(alias)) {
                permissions.addAll(List.of(permission.strings()));
            }
        }
        bridge.getActivity().requestPermissions(permissions.toArray(new String[0]),
                bridge.saveRequest(this, call, callbackName));
    }
}

// Stand-in for Capacitor's bridge: made on an Activity, it creates plug-ins, runs their methods by
// name and hands activity results and permission answers on to the callback named at the request.
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.PermissionCallback;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class Bridge {
    private record Request(Plugin plugin, PluginCall call, String callbackName) {
    }

    private final Activity activity;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Plugin> plugins = new HashMap<>();
    private final Map<Integer, Request> requests = new HashMap<>();
    private int nextRequestCode = 1;

    public Bridge(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public void executeOnMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public Plugin registerPlugin(Class<? extends Plugin> pluginClass) throws ReflectiveOperationException {
        Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
        plugin.bridge = this;
        plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
        return plugin;
    }

    /**
     * Runs the plug-in method at once on the calling thread. Capacitor's bridge instead posts each
     * call to its own plug-in thread.
     */
    public void callPluginMethod(String pluginName, String methodName, PluginCall call) throws ReflectiveOperationException {
        Plugin plugin = plugins.get(pluginName);
        find(plugin, methodName, PluginMethod.class).invoke(plugin, call);
    }

    synchronized int saveRequest(Plugin plugin, PluginCall call, String callbackName) {
        requests.put(nextRequestCode, new Request(plugin, call, callbackName));
        return nextRequestCode++;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) throws ReflectiveOperationException {
        Request request = takeRequest(requestCode);
        find(request.plugin, request.callbackName, ActivityCallback.class)
                .invoke(request.plugin, request.call, new ActivityResult(resultCode, data));
    }

    public void onRequestPermissionsResult(int requestCode) throws ReflectiveOperationException {
        Request request = takeRequest(requestCode);
        find(request.plugin, request.callbackName, PermissionCallback.class).invoke(request.plugin, request.call);
    }

    private synchronized Request takeRequest(int requestCode) {
        return requests.remove(requestCode);
    }

    private static Method find(Plugin plugin, String name, Class<? extends Annotation> marker) throws NoSuchMethodException {
        for (Method method : plugin.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(marker)) {
                method.setAccessible(true);
                return method;
            }
        }
        throw new NoSuchMethodException(name);
    }
}

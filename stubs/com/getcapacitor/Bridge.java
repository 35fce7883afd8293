// Stand-in for Capacitor's bridge: made on an Activity, it creates plug-ins, runs their methods by
// name and hands activity results and permission answers on to the callback named at the request.
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.result.ActivityResult;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import t4.a_2;
import t4.b_2;
import t4.d_2;

public class Bridge {
    private record Request(a0_2 plugin, b0_2 call, String callbackName) {
    }

    private final Activity activity;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, a0_2> plugins = new HashMap<>();
    private final Map<Integer, Request> requests = new HashMap<>();
    private int nextRequestCode = 1;

    public Bridge(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public void k(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public a0_2 registerPlugin(Class<? extends a0_2> pluginClass) throws ReflectiveOperationException {
        a0_2 plugin = pluginClass.getDeclaredConstructor().newInstance();
        plugin.bridge = this;
        plugins.put(pluginClass.getAnnotation(b_2.class).name(), plugin);
        return plugin;
    }

    public void callPluginMethod(String pluginName, String methodName, b0_2 call) throws ReflectiveOperationException {
        a0_2 plugin = plugins.get(pluginName);
        find(plugin, methodName, g0_2.class).invoke(plugin, call);
    }

    synchronized int saveRequest(a0_2 plugin, b0_2 call, String callbackName) {
        requests.put(nextRequestCode, new Request(plugin, call, callbackName));
        return nextRequestCode++;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) throws ReflectiveOperationException {
        Request request = takeRequest(requestCode);
        find(request.plugin, request.callbackName, a_2.class)
                .invoke(request.plugin, request.call, new ActivityResult(resultCode, data));
    }

    public void onRequestPermissionsResult(int requestCode) throws ReflectiveOperationException {
        Request request = takeRequest(requestCode);
        find(request.plugin, request.callbackName, d_2.class).invoke(request.plugin, request.call);
    }

    private synchronized Request takeRequest(int requestCode) {
        return requests.remove(requestCode);
    }

    private static Method find(a0_2 plugin, String name, Class<? extends Annotation> marker) throws NoSuchMethodException {
        for (Method method : plugin.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(marker)) {
                method.setAccessible(true);
                return method;
            }
        }
        throw new NoSuchMethodException(name);
    }
}

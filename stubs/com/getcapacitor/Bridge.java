/*
 * Stand-in for Capacitor's Bridge: makes and loads the registered plugins, and invokes a
 * @PluginMethod by plugin name and method name, as the web page's calls would.
 */
package com.getcapacitor;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Bridge {

    private final Activity activity;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final HandlerThread taskThread = new HandlerThread("CapacitorPlugins");
    private final Handler taskHandler;

    Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        taskThread.start();
        taskHandler = new Handler(taskThread.getLooper());
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            CapacitorPlugin annotation = pluginClass.getAnnotation(CapacitorPlugin.class);
            if (annotation == null) {
                throw new IllegalArgumentException(pluginClass.getName() + " has no @CapacitorPlugin");
            }
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.bridge = this;
                plugins.put(annotation.name(), plugin);
                plugin.load();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + pluginClass.getName(), e);
            }
        }
    }

    public Activity getActivity() {
        return activity;
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    void execute(Runnable task) {
        taskHandler.post(task);
    }

    /** Invokes pluginName.methodName with the call; an unknown plugin or method rejects it. */
    public void callPluginMethod(String pluginName, String methodName, PluginCall call) {
        Plugin plugin = plugins.get(pluginName);
        if (plugin == null) {
            call.reject("\"" + pluginName + "\" plugin is not implemented on android");
            return;
        }
        Method method;
        try {
            method = plugin.getClass().getMethod(methodName, PluginCall.class);
        } catch (NoSuchMethodException e) {
            method = null;
        }
        if (method == null || !method.isAnnotationPresent(PluginMethod.class)) {
            call.reject("No method " + methodName + " found for plugin " + pluginName);
            return;
        }
        try {
            // The method runs at once on the caller's thread in this stub, unlike Capacitor's
            // Bridge, which posts each plugin call to its background plugin thread.
            method.invoke(plugin, call);
        } catch (InvocationTargetException e) {
            call.reject(String.valueOf(e.getCause().getMessage()));
        } catch (IllegalAccessException e) {
            call.reject(String.valueOf(e.getMessage()));
        }
    }

    void onDestroy() {
        for (Plugin plugin : plugins.values()) {
            plugin.handleOnDestroy();
        }
        taskThread.quitSafely();
    }
}

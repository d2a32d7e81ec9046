// Stand-in for Capacitor's Bridge. The real one joins a WebView's JavaScript to the plugins; this
// one keeps the registered plugins by their @CapacitorPlugin name and passes a call from the web
// layer (plugin name, method name, JSON options) to the @PluginMethod, handing back its answer.
package com.getcapacitor;

import android.content.Context;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class Bridge {

    private final Context context;
    private final Map<String, Plugin> plugins = new HashMap<>();

    Bridge(Context context, List<Class<? extends Plugin>> pluginClasses) throws Exception {
        this.context = context;
        for (Class<? extends Plugin> c : pluginClasses) {
            Plugin plugin = c.getDeclaredConstructor().newInstance();
            plugin.bridge = this;
            plugins.put(c.getAnnotation(CapacitorPlugin.class).name(), plugin);
        }
    }

    public Context getContext() {
        return context;
    }

    /** Calls pluginName.methodName(options) as the web layer does, and waits for its answer. */
    public JSObject call(String pluginName, String methodName, JSONObject options) throws Exception {
        Plugin plugin = plugins.get(pluginName);
        if (plugin == null) throw new IllegalArgumentException("plugin not registered: " + pluginName);
        Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
        if (!method.isAnnotationPresent(PluginMethod.class)) {
            throw new IllegalArgumentException("not a plugin method: " + methodName);
        }
        PluginCall call = new PluginCall(new JSObject(options.toString()));
        method.invoke(plugin, call);
        return call.await();
    }
}

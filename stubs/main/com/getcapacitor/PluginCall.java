// Stand-in for Capacitor's PluginCall: one call from the web layer, its options and its answer.
package com.getcapacitor;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public class PluginCall {

    private final JSObject data;
    final CompletableFuture<JSObject> answer = new CompletableFuture<>();

    PluginCall(JSObject data) {
        this.data = data;
    }

    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public JSObject getData() {
        return data;
    }

    public void resolve(JSObject data) {
        answer.complete(data);
    }

    JSObject await() throws Exception {
        return answer.get(30, TimeUnit.SECONDS);
    }
}

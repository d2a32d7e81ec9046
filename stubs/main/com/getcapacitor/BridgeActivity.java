// Stand-in for Capacitor's BridgeActivity: the activity that makes the Bridge in onCreate, with
// the plugins registered before it.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends Activity {

    protected Bridge bridge;
    private final List<Class<? extends Plugin>> initialPlugins = new ArrayList<>();

    public void registerPlugin(Class<? extends Plugin> plugin) {
        initialPlugins.add(plugin);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            bridge = new Bridge(this, initialPlugins);
        } catch (Exception e) {
            throw new IllegalStateException("bridge not made", e);
        }
    }

    public Bridge getBridge() {
        return bridge;
    }
}

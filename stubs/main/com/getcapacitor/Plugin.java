// Stand-in for Capacitor's Plugin: the base class of a native plugin, handed its Bridge.
package com.getcapacitor;

import android.content.Context;

public class Plugin {

    protected Bridge bridge;

    public Context getContext() {
        return bridge.getContext();
    }
}

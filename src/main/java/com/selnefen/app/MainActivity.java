package com.selnefen.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** The launcher activity: the web layer's bridge, with the VivatGeo plugin registered. */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(VivatGeoPlugin.class);
        super.onCreate(savedInstanceState);
    }
}

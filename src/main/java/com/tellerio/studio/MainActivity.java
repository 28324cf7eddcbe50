/*
 * Registers the KeepsakePrint plugin with the Capacitor bridge before the activity's own setup
 * runs.
 */
package com.tellerio.studio;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(KeepsakePrintPlugin.class);
        super.onCreate(savedInstanceState);
    }
}

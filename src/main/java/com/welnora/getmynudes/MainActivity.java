/*
 * Hosts the Capacitor bridge, registering CalteriaAuthPlugin before super.onCreate builds the
 * bridge that exposes it.
 */
package com.welnora.getmynudes;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    registerPlugin(CalteriaAuthPlugin.class);

    super.onCreate(savedInstanceState);
  }
}

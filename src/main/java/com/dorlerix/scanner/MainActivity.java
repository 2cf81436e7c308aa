/*
 * Runs the Capacitor bridge activity as it is, adding no behavior of its own.
 */
package com.dorlerix.scanner;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {}

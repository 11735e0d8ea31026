/*
 * Declares the two session hooks DisconnectWaiter calls: end the session, then reset.
 */
package com.drarorex.sensemobils.management.cams.bluetooth;

abstract class ConnectionBase {
    abstract boolean prepareSession();
    abstract void resetState();
}

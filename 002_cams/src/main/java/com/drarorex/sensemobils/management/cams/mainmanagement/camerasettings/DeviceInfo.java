/*
 * Describes a remote device by name and address, with a settable connection flag.
 */
package com.drarorex.sensemobils.management.cams.mainmanagement.camerasettings;

public interface DeviceInfo {
    String getName();
    void setConnected(boolean connected);
    String getAddress();
    boolean isConnected();
}

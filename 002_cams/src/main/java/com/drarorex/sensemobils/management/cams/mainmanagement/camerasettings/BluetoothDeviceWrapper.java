/*
 * Wraps an Android BluetoothDevice as a DeviceInfo, keeps a connected flag that only setConnected
 * changes, and opens RFCOMM sockets to a given service UUID.
 */
package com.drarorex.sensemobils.management.cams.mainmanagement.camerasettings;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

public class BluetoothDeviceWrapper implements DeviceInfo {
    private BluetoothDevice device;
    private boolean connected;

    public BluetoothDeviceWrapper(BluetoothDevice device) { this.device = device; connected = false; }

    /**
     * Returns null instead of throwing when socket creation fails with IOException; the returned
     * socket is not yet connected.
     */
    public BluetoothSocket createSocket(UUID serviceId) {
        BluetoothSocket socket = null;

        try {
            socket = device.createRfcommSocketToServiceRecord(serviceId);
        } catch (IOException e) {}

        return socket;
    }

    /**
     * A null device reports the fixed label "This device" for both name and address.
     */
    @Override public String getName() { return (device == null) ? "This device" : (device.getName()); }
    @Override public void setConnected(boolean state) { connected = state; }
    @Override public String getAddress() { return (device == null) ? "This device" : (device.getAddress()); }
    @Override public boolean isConnected() { return connected; }
}

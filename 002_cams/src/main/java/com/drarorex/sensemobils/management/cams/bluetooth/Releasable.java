/*
 * Contract with a single no-argument release method.
 */
package com.drarorex.sensemobils.management.cams.bluetooth;

public interface Releasable {
    public void release();
}

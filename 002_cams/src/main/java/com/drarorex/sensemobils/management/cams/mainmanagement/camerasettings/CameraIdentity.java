/*
 * Exposes a camera identifier, typed as Object so implementations choose its form.
 */
package com.drarorex.sensemobils.management.cams.mainmanagement.camerasettings;

public interface CameraIdentity {
    Object getCameraId ();
}

/*
 * Marker interface with no methods; LocalDevice implements it.
 */
package com.drarorex.sensemobils.collection.cam.collectionmanagement.camera;

public interface DeviceSession {

}

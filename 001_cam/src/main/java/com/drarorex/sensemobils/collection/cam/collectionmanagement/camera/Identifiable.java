/*
 * Anything that exposes an id; CameraDetails returns its camera id.
 */
package com.drarorex.sensemobils.collection.cam.collectionmanagement.camera;

public interface Identifiable {
  Object getId();
}

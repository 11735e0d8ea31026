/*
 * Empty interface with no members; CameraViewController implements it.
 */
package com.drarorex.sensemobils.collection.cam.collectionmanagement.controllers.ui;

public interface CameraHost {
}

/*
 * DeviceSession holding a name, set by the constructor and replaceable through setName.
 */
package com.drarorex.sensemobils.collection.cam.collectionmanagement.camera;

public class LocalDevice implements DeviceSession {
  private String name;

  public LocalDevice(String name) {
    this.setName(name);
  }

  public void setName(String name) {
    this.name = name;
  }
}

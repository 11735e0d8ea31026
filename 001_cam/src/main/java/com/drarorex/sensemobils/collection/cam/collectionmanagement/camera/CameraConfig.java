/*
 * Contract for one camera's capture settings: display and picture rotation, frame size, and the
 * choice of recording profile. loadOptions builds the option list that selectOption indexes into.
 */
package com.drarorex.sensemobils.collection.cam.collectionmanagement.camera;

import android.content.Context;
import android.media.CamcorderProfile;

public interface CameraConfig extends Identifiable {
  void setDisplayOrientation(int rotation);

  void setFrameSize(int width, int height);

  void loadOptions(Context context);

  void setSize(Object size);

  int getDisplayOrientation();

  int updateDisplayOrientation(int degrees);

  int getPictureRotation();

  void setPictureRotation(int degrees);

  FrameSize getFrameSize();

  void selectOption(int index);

  boolean isProfileSelected();

  boolean isDefaultProfile();

  CamcorderProfile getDefaultProfile();

  void selectDefaultProfile();

  CamcorderProfile getSelectedProfile();
}

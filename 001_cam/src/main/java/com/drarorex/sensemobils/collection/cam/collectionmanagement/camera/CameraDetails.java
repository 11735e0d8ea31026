/*
 * Holds one camera's capture settings: the display and picture rotations, the frame size and the
 * selected recording profile, with helpers that pick sizes from a supported list. The constructor
 * fetches the camera's high-quality profile as the default and adjusts it to an MPEG-4 container
 * with at least 60 frames per second; setProfile applies the same adjustment. Every profile
 * selection, through setProfile or selectDefaultProfile, also copies the profile's video width and
 * height into the shared FrameSize, while setFrameSize clears the selected profile.
 * selectedProfile and frameSize are read and written under one lock; the rotation fields are not.
 */
package com.drarorex.sensemobils.collection.cam.collectionmanagement.camera;

import android.content.Context;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;

import com.drarorex.sensemobils.collection.cam.R;
import com.drarorex.sensemobils.collection.cam.collectionmanagement.controllers.commands.CameraLock;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CameraDetails implements CameraConfig, Identifiable {
  /**
   * Guards selectedProfile and the frameSize contents in applySize, setFrameSize and the profile
   * setters.
   */
  private final Object lock = new Object();
  private int displayOrientation;
  private FrameSize frameSize;
  private int cameraId;
  private int pictureRotation;
  private CamcorderProfile selectedProfile;
  /**
   * Null until loadOptions runs; afterwards its order is what selectOption indexes into.
   */
  private List<CameraLock.Option> profileOptions;
  private Camera.Size selectedSize;
  private Camera.CameraInfo info;

  /**
   * Default profile, adjusted once in the constructor; selectDefaultProfile reuses this same
   * object.
   */
  private CamcorderProfile defProfile;
  
  public CameraDetails(int cameraId, Camera.CameraInfo info) {
    this.cameraId = cameraId;
    this.info = info;
    this.frameSize = new DefaultFrameSize();
    // An id of -1 skips the profile lookup and leaves defProfile null.
    if(cameraId != -1) {
      defProfile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH);
      adjustProfile(defProfile);
    }
  }

  // Mode 0 keeps the larger of the two sizes, mode 1 the smaller; on a tie the other one is kept
  private Camera.Size pickSize(int mode, Camera.Size size, Camera.Size other) {
    // Example in mode 0: 1920x1080 against 1920x1088 has equal widths and 1080 <= 1088, so the
    // other one, 1920x1088, is returned.
    boolean keepOther = mode == 0 ? size.width <= other.width : size.width >= other.width;
    keepOther = keepOther && (size.width != other.width || (mode == 0 ? size.height <= other.height : size.height >= other.height));
    if(keepOther) {
      return other;
    }
    return size;
  }

  /**
   * forPicture is true for picture rotation and false for display. Example with orientation
   * 270 and rotation 0: true gives 270, false gives 90. A back camera adds the angles: 90 + 90
   * gives 180.
   */
  private int computeRotation(int rotation, boolean forPicture) {
    if(this.info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
      if(!forPicture) {
        // Front camera is mirrored
        rotation = (360 - (this.info.orientation - rotation + 360) % 360 + 360) % 360;
      } else {
        rotation = (this.info.orientation - rotation + 360) % 360;
      }
    } else {
      rotation = (this.info.orientation + rotation) % 360;
    }
    return rotation;
  }

  @Override
  public void loadOptions(final Context context) {
    // Builds the list only once; later calls keep the first list and the labels from the first
    // context.
    if(this.profileOptions == null) {
      this.profileOptions = new ArrayList<>();
      // Options go from highest to lowest quality, with UHD only from API 21, so one index can
      // name a different quality on another device.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && CamcorderProfile.hasProfile(CameraDetails.this.cameraId, CamcorderProfile.QUALITY_2160P)) {
        this.profileOptions.add(new CameraLock.Option() {
          @Override
          public CamcorderProfile getProfile() {
            // Each call queries CamcorderProfile again; setProfile then adjusts whatever it
            // returns.
            return CamcorderProfile.get(CameraDetails.this.cameraId, CamcorderProfile.QUALITY_2160P);
          }

          @Override
          public String toString() {
            return context.getString(R.string.local_res_setting_uhd);
          }
        });
      }

      if(CamcorderProfile.hasProfile(CameraDetails.this.cameraId, CamcorderProfile.QUALITY_1080P)) {
        this.profileOptions.add(new CameraLock.Option() {
          @Override
          public CamcorderProfile getProfile() {
            return CamcorderProfile.get(CameraDetails.this.cameraId, CamcorderProfile.QUALITY_1080P);
          }

          @Override
          public String toString() {
            return context.getString(R.string.local_res_setting_fhd);
          }
        });
      }

      if(CamcorderProfile.hasProfile(CameraDetails.this.cameraId, CamcorderProfile.QUALITY_720P)) {
        this.profileOptions.add(new CameraLock.Option() {
          @Override
          public CamcorderProfile getProfile() {
            return CamcorderProfile.get(CameraDetails.this.cameraId, CamcorderProfile.QUALITY_720P);
          }

          @Override
          public String toString() {
            return context.getString(R.string.local_res_setting_hd);
          }
        });
      }

      if(CamcorderProfile.hasProfile(CameraDetails.this.cameraId, CamcorderProfile.QUALITY_480P)) {
        this.profileOptions.add(new CameraLock.Option() {
          @Override
          public CamcorderProfile getProfile() {
            return CamcorderProfile.get(CameraDetails.this.cameraId, CamcorderProfile.QUALITY_480P);
          }

          @Override
          public String toString() {
            return context.getString(R.string.local_res_setting_480p);
          }
        });
      }
    }
  }

  // Returns the largest size and the smallest size found while heights stay above maxHeight
  public Camera.Size[] selectSizes(int maxHeight, List<Camera.Size> sizes) {
    // The list must not be empty, since its first entry seeds both results; null entries after it
    // are skipped.
    Camera.Size maxSize = sizes.get(0);
    Camera.Size maxUnderSize = maxSize;

    int index = 1;
    for(int max = sizes.size(); index < max; ++index) {
      if(sizes.get(index) != null) {
        if(maxSize != null) {
          maxSize = pickSize(0, sizes.get(index), maxSize);
        } else {
          maxSize = sizes.get(index);
        }
        if(maxUnderSize != null) {
          // Once the kept size is no taller than maxHeight it stops changing, so the result
          // depends on list order. Example with maxHeight 720 and sizes 1920x1080, 1280x720,
          // 640x480: 1080 > 720 so the smaller 1280x720 is kept, then 720 is not above 720 and
          // 640x480 is ignored; the result is 1920x1080 and 1280x720.
          if(maxUnderSize.height > maxHeight) {
            maxUnderSize = pickSize(1, sizes.get(index), maxUnderSize);
          }
        } else {
          maxUnderSize = sizes.get(index);
        }
      }
    }
    return new Camera.Size[] {
        maxSize, maxUnderSize
    };
  }

  private Camera.Size findSize(List<Camera.Size> sizes, Resolution res) {
    // Needs a resolution; returns the first size whose width and height both match exactly, or
    // null.
    if(res == null) {
      throw new IllegalArgumentException();
    } else {
      Iterator<Camera.Size> supportedCameraSize = sizes.iterator();
      Camera.Size camSize;
      do {
        if(!supportedCameraSize.hasNext()) {
          return null;
        }

        camSize = supportedCameraSize.next();
      } while(camSize.width != res.width || camSize.height != res.height);

      return camSize;
    }
  }

  /**
   * Scans the sizes in list order and returns the first that matches any given resolution, so list
   * order, not argument order, decides between 1920x1080 and 1920x1088.
   */
  private Camera.Size findSize(List<Camera.Size> sizes, Resolution ... res) {
    Iterator<Camera.Size> cameraSize = sizes.iterator();

    Camera.Size size;
    do {
      if(!cameraSize.hasNext()) {
        return null;
      }

      size = cameraSize.next();
      int count = res.length;

      for(int i = 0; i < count; ++i) {
        Resolution res2 = res[i];
        if(size.width == res2.width && size.height == res2.height) {
          return size;
        }
      }
    } while(true);
  }

  private void applySize(Camera.Size size) {
    synchronized(this.lock) {
      this.frameSize.set(size.width, size.height);
    }
  }

  // Tries the supported resolutions from the highest down to FWVGA
  private Camera.Size pickDefaultSize(List<Camera.Size> sizes) {
    Camera.Size size = findSize(sizes, Resolution.UHD);
    if(size == null) {
      size = findSize(sizes, Resolution.QHD);
      if(size == null) {
        // Either Full HD height is accepted at this step, before HD is tried.
        size = findSize(sizes, Resolution.FHD, Resolution.FHD_1088P);
        if(size == null) {
          size = findSize(sizes, Resolution.HD);
          if(size == null) {
            size = findSize(sizes, Resolution.FWVGA);
            if(size == null) {
              size = null;
            }
          }
        }
      }
    }
    return size;
  }

  private void applyProfileSize(CamcorderProfile profile) {
    // Not locked itself; setProfile and selectDefaultProfile call it while holding the lock.
    frameSize.set(profile.videoFrameWidth, profile.videoFrameHeight);
  }

  private void adjustProfile(CamcorderProfile profile) {
    // Changes the passed profile in place, so any other holder of the same object sees the MPEG-4
    // format and new rate.
    profile.fileFormat = MediaRecorder.OutputFormat.MPEG_4;
    // Raises the frame rate to at least 60: 30 becomes 60, while 120 stays 120.
    profile.videoFrameRate = profile.videoFrameRate >= 60 ? profile.videoFrameRate : 60;
  }

  private boolean fits(Camera.Size size, int maxPixels, float aspect) {
    // Both tests must pass: the pixel count within maxPixels and, unless aspect is NaN, the exact
    // width-to-height ratio.
    return size.width * size.height <= maxPixels && (Float.isNaN(aspect) || (float)size.width / size.height == aspect);
  }

  /**
   * Returns the largest size within maxPixels, or null when none fits. A NaN aspect disables the
   * aspect check. Aspect is compared by exact float equality, so 1920x1080 needs exactly
   * 1920f/1080f.
   */
  public Camera.Size selectSize(int maxPixels, float aspect, List<Camera.Size> sizes) {
    // The first entry seeds the pick without being tested; the check at the end rejects it if
    // nothing fitting replaced it.
    Camera.Size maxSize = sizes.get(0);

    for(int count = sizes.size(), i = 1; i < count; ++i) {
      if(sizes.get(i) != null) {
        if(maxSize != null) {
          // A fitting size replaces a pick that does not fit, or a smaller one.
          if(fits(sizes.get(i), maxPixels, aspect)) {
            maxSize = fits(maxSize, maxPixels, aspect) ? pickSize(0, sizes.get(i), maxSize) : sizes.get(i);
          }
        } else {
          maxSize = sizes.get(i);
        }
      }
    }

    // Example with maxPixels 2073600 and sizes 3840x2160, 1280x720, 1920x1080: the seed does not
    // fit, 1280x720 replaces it, then 1920x1080 fits and is larger, so 1920x1080 is returned.
    if(!fits(maxSize, maxPixels, aspect)) {
      return null;
    } else {
      return maxSize;
    }
  }

  @Override
  public Object getId() {
    // Boxes the camera id, so ids compare with equals as Integer values.
    return Integer.valueOf(this.cameraId);
  }

  @Override
  public void setDisplayOrientation(int rotation) {
    int angle = 0;
    // Rotation is an index 0 to 3 for 0, 90, 180 and 270 degrees; any other value counts as 0.
    switch(rotation) {
      case 0:
        angle = 0;
        break;
      case 1:
        angle = 90;
        break;
      case 2:
        angle = 180;
        break;
      case 3:
        angle = 270;
        break;
      default:
        break;
    }

    // Example: a front camera with orientation 270 at index 1 gives (360 - 0) % 360 = 0; a back
    // camera with orientation 90 at index 1 gives (90 - 90 + 360) % 360 = 0.
    if(this.info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
      this.displayOrientation = (360 - (this.info.orientation + angle) % 360) % 360;
    } else {
      this.displayOrientation = (this.info.orientation - angle + 360) % 360;
    }

  }

  @Override
  public void setFrameSize(int width, int height) {
    synchronized(this.lock) {
      // Clearing the profile makes isProfileSelected false, so a manual size replaces any profile
      // choice.
      this.selectedProfile = null;
      this.frameSize.set(width, height);
    }
  }

  public void setProfile(CamcorderProfile profile) {
    synchronized(this.lock) {
      this.selectedProfile = profile;
      // The passed profile itself is adjusted, then its video width and height become the frame
      // size.
      this.adjustProfile(profile);
      this.applyProfileSize(profile);
    }
  }

  @Override
  public void setSize(Object size) {
    // The argument must be a Camera.Size, or the cast throws ClassCastException.
    this.selectedSize = (Camera.Size)size;
  }

  @Override
  public int getDisplayOrientation() {
    return this.displayOrientation;
  }

  @Override
  public int updateDisplayOrientation(int deg) {
    // Rounds degrees to the nearest multiple of 90 by integer division: 44 gives 0, 50 gives 90
    // and 350 gives 360, which the modulo in computeRotation treats like 0.
    this.displayOrientation = this.computeRotation((deg + 45) / 90 * 90, false);
    return this.displayOrientation;
  }

  public Camera.Size selectSize(int maxPixels, List<Camera.Size> sizes) {
    return this.selectSize(maxPixels, Float.NaN, sizes);
  }

  public void chooseSize(List<Camera.Size> sizes) {
    // A found size becomes the frame size without touching the selected profile; only when no
    // listed resolution is supported does the default profile take over.
    Camera.Size defaultSize = this.pickDefaultSize(sizes);
    if(defaultSize != null) {
      this.applySize(defaultSize);
    } else {
      this.selectDefaultProfile();
    }

  }

  @Override
  public int getPictureRotation() {
    return this.pictureRotation;
  }

  @Override
  public void setPictureRotation(int deg) {
    // Same rounding to a multiple of 90 as updateDisplayOrientation, but with the picture formula
    // in computeRotation.
    this.pictureRotation = this.computeRotation((deg + 45) / 90 * 90, true);
  }

  @Override
  public FrameSize getFrameSize() {
    synchronized(this.lock) {
      // Returns the shared object itself, so later setters change what callers hold; the lock
      // covers only the read.
      return this.frameSize;
    }
  }

  @Override
  public void selectOption(int index) {
    // loadOptions must have run, since the list is null before it; the index follows the order
    // built there.
    this.setProfile((this.profileOptions.get(index)).getProfile());
  }

  @Override
  public boolean isProfileSelected() {
    synchronized(this.lock) {
      return this.selectedProfile != null;
    }
  }

  @Override
  public boolean isDefaultProfile() {
    synchronized(this.lock) {
      // True after selectDefaultProfile, which stores this very object, and false while no profile
      // is selected.
      return this.defProfile.equals(this.selectedProfile);
    }
  }

  @Override
  public CamcorderProfile getDefaultProfile() {
    return this.defProfile;
  }

  @Override
  public void selectDefaultProfile() {
    synchronized(this.lock) {
      this.selectedProfile = this.defProfile;
      // The default profile was already adjusted in the constructor, so it is not adjusted again
      // here.
      this.applyProfileSize(this.defProfile);
    }
  }

  @Override
  public CamcorderProfile getSelectedProfile() {
    synchronized(this.lock) {
      return this.selectedProfile;
    }
  }

  public void chooseProfile(List<Camera.Size> sizes) {
    // Prefers 2160p on API 21 and later, then a default profile that is itself UHD or QHD, then
    // 1080p, 720p and 480p.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && CamcorderProfile.hasProfile(CameraDetails.this.cameraId, CamcorderProfile.QUALITY_2160P)) {
      this.setProfile(CamcorderProfile.get(this.cameraId, CamcorderProfile.QUALITY_2160P));
    } else if (this.defProfile.videoFrameWidth == Resolution.UHD.width && defProfile.videoFrameHeight == Resolution.UHD.height) {
      this.selectDefaultProfile();
    } else if(defProfile.videoFrameWidth == Resolution.QHD.width && defProfile.videoFrameHeight == Resolution.QHD.height) {
      this.selectDefaultProfile();
    } else if(CamcorderProfile.hasProfile(this.cameraId, CamcorderProfile.QUALITY_1080P)) {
      this.setProfile(CamcorderProfile.get(this.cameraId, CamcorderProfile.QUALITY_1080P));
    } else if(CamcorderProfile.hasProfile(this.cameraId, CamcorderProfile.QUALITY_720P)) {
      this.setProfile(CamcorderProfile.get(this.cameraId, CamcorderProfile.QUALITY_720P));
    } else if(CamcorderProfile.hasProfile(this.cameraId, CamcorderProfile.QUALITY_480P)) {
      CamcorderProfile profile = CamcorderProfile.get(this.cameraId, CamcorderProfile.QUALITY_480P);
      // A 480p profile is used only when it is 854x480; otherwise nothing is selected and
      // chooseSize is not tried.
      if(profile.videoFrameWidth == Resolution.FWVGA.width && profile.videoFrameHeight == Resolution.FWVGA.height) {
        this.setProfile(profile);
      }
    } else {
      // With none of these profiles available, picks a supported size or else the default profile.
      this.chooseSize(sizes);
    }

  }
}

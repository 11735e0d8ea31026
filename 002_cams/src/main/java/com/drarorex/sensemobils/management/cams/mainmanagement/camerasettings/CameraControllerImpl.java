/*
 * Tracks one camera's recording settings: the selected CamcorderProfile, the output resolution,
 * and rotations derived from the camera's facing and mounting orientation. A resolution arrives by
 * one of three routes: a profile (setProfile, selectProfileItem, useDefaultProfile), an explicit
 * Resolution (applyResolution), or a camera size matched against presets (chooseAndApplySize).
 * Each route writes into the same owned ResolutionImpl, so the latest call wins, and
 * applyResolution also clears the selected profile.
 */
package com.drarorex.sensemobils.management.cams.mainmanagement.camerasettings;

import android.content.Context;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.view.Surface;

import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.commands.CameraSettings;
import com.drarorex.sensemobils.management.cams.trial.R;

import java.util.ArrayList;
import java.util.List;

public class CameraControllerImpl implements CameraController, CameraIdentity {
    private static final int CAPTURE_FPS = 60;
    /**
     * Camera id for which the constructor skips loading a default profile.
     */
    private static final int NO_CAMERA = -1;

    private Camera.Size previewSize;
    private int cameraId;
    /**
     * Created once and changed in place by every size setter; getResolution hands out this same
     * object.
     */
    private Resolution resolution;
    private Camera.CameraInfo cameraInfo;
    private int displayRotation;
    private int captureRotation;
    /**
     * Null after applyResolution, meaning the size did not come from a profile.
     */
    private CamcorderProfile selectedProfile;
    private CamcorderProfile defaultProfile;
    private List<CameraSettings.ProfileProvider> profileItems;

    /**
     * With a real id the high-quality profile becomes the default and is normalized, but
     * resolution stays 0x0 until a size or profile is applied. With NO_CAMERA, defaultProfile
     * stays null, so methods reading it need a real id.
     */
    public CameraControllerImpl (int cid, Camera.CameraInfo info) {
        cameraId = cid;
        resolution = new ResolutionImpl();
        cameraInfo = info;

        if (cid != NO_CAMERA) {
            defaultProfile = CamcorderProfile.get(cid, CamcorderProfile.QUALITY_HIGH);
            applyProfileDefaults(defaultProfile);
        }
    }

    @Override public Object getCameraId () { return cameraId; }
    /**
     * Unknown Surface constants count as 0 degrees, and the front-camera result is mirrored.
     * Example: front camera, orientation 270, ROTATION_90 gives (360 - 0) % 360 = 0; back camera,
     * orientation 90, ROTATION_270 gives (90 - 270 + 360) % 360 = 180.
     */
    @Override public void setDisplayRotation (int surfaceRotation) { int degrees; switch (surfaceRotation) { case Surface.ROTATION_0: degrees = 0; break; case Surface.ROTATION_90: degrees = 90; break; case Surface.ROTATION_180: degrees = 180; break; case Surface.ROTATION_270: degrees = 270; break; default: degrees = 0; break; } displayRotation = (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) ? ((360 - ((cameraInfo.orientation + degrees) % 360)) % 360) : ((cameraInfo.orientation - degrees + 360) % 360); }

    @Override
    public void useDefaultProfile () {
        // selectedProfile is then the default object itself, so isDefaultProfile returns true.
        selectedProfile = defaultProfile;
        applyProfileSize(defaultProfile);
    }

    @Override
    public void applyResolution (Resolution newResolution) {
        if (newResolution != null) {
            // Clearing the profile and copying the size share the lock getResolution takes; a null
            // argument changes nothing.
            synchronized (this) {
                selectedProfile = null;
                setResolution(newResolution);
            }
        }
    }

    /**
     * Back camera: (orientation + r) % 360, so 90 and 270 give 0, and clockwise is ignored. Front
     * camera: (orientation - r + 360) % 360, mirrored as (360 - x) % 360 unless clockwise.
     */
    private int computeRotation(int rotationDegrees, boolean clockwise) {
        int computed;

        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            computed = (cameraInfo.orientation - rotationDegrees + 360) % 360;
            if (!clockwise) { computed = (360 - computed) % 360; }
        } else {
            computed = (cameraInfo.orientation + rotationDegrees) % 360;
        }

        return (computed);
    }

    // direction 0 keeps the larger size, any other direction keeps the smaller one
    private Camera.Size pickSize(int direction, Camera.Size candidate, Camera.Size current) {
        Camera.Size result = candidate;
        boolean take = false;

        // Equal widths fall back to height. An identical size also sets take, so current is
        // returned. Example: 1920x1080 versus 1920x1088 keeps 1920x1088.
        if (direction == 0) {
            if (candidate.width < current.width) { take = true; }
            else if ((candidate.width == current.width) && (candidate.height <= current.height)) { take = true; }
        } else {
            if (candidate.width > current.width) { take = true; }
            else if ((candidate.width == current.width) && (candidate.height >= current.height)) { take = true; }
        }

        if (take) { result = current; }
        return (result);
    }

    /**
     * Returns the first exact match in list order, or null; a null preset throws
     * IllegalArgumentException.
     */
    private Camera.Size findSize (List<Camera.Size> availableSizes, final ResolutionPreset preset) {
        Camera.Size best = null;

        if (preset == null) { throw new IllegalArgumentException (); }
        for (Camera.Size aSize : availableSizes) { if ((aSize.width == preset.width) && (aSize.height == preset.height)) { best = aSize; break; } }

        return (best);
    }

    /**
     * The outer loop walks sizes, so the earliest listed size matching any preset wins: 1920x1088
     * listed before 1920x1080 is returned even though FHD is asked first.
     */
    private Camera.Size findSizeAny(List<Camera.Size> availableSizes, ResolutionPreset... seq) {
        Camera.Size best = null;

        for (Camera.Size aSize: availableSizes) { for (ResolutionPreset p : seq) { if ((aSize.width == p.width) && (aSize.height == p.height)) { best = aSize; break; } } if (best != null) { break; } }

        return (best);
    }

    private void applySize(Camera.Size size) { resolution.setSize(size.width, size.height); }
    private void applyProfileSize(CamcorderProfile profile) { resolution.setSize(profile.videoFrameWidth, profile.videoFrameHeight); }

    /**
     * Tries presets largest first: UHD, QHD, either 1080-line size, HD, FWVGA; null if none is
     * offered.
     */
    private Camera.Size chooseSize(List<Camera.Size> availableSizes) {
        Camera.Size chosen = findSize(availableSizes, ResolutionPreset.UHD);

        if (chosen == null) { chosen = findSize(availableSizes, ResolutionPreset.QHD); if (chosen == null) {  chosen = findSizeAny(availableSizes, ResolutionPreset.FHD, ResolutionPreset.FHD_1088P); if (chosen == null) { chosen = findSize(availableSizes, ResolutionPreset.HD); if (chosen == null) { chosen = findSize(availableSizes, ResolutionPreset.FWVGA); } } } }

        return(chosen);
    }

    /**
     * Mutates the profile in place: MPEG-4 output, and a frame rate below CAPTURE_FPS is raised,
     * so 30 becomes 60 while 120 stays.
     */
    private void applyProfileDefaults(CamcorderProfile cp) { cp.fileFormat = MediaRecorder.OutputFormat.MPEG_4; cp.videoFrameRate = (cp.videoFrameRate >= CAPTURE_FPS) ? (cp.videoFrameRate) : (CAPTURE_FPS); }

    @Override
    public void buildProfileList(Context context) {
        // Runs once; later calls keep the first list and the context its labels use.
        if (profileItems == null) {
            profileItems = new ArrayList<>();

            // Entries go from highest to lowest quality and only when the camera has that profile,
            // so a selectProfileItem index depends on the device; 2160p also needs API 21.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_2160P))) {
                profileItems.add(new CameraSettings.ProfileProvider() {
                    @Override public CamcorderProfile getProfile() { return (CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_2160P)); }
                    @Override public String toString() { return (context.getString(R.string.local_res_setting_uhd)); }
                });
            }
            if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_1080P)) {
                profileItems.add(new CameraSettings.ProfileProvider() {
                    @Override public CamcorderProfile getProfile() { return (CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_1080P)); }
                    @Override public String toString() { return (context.getString(R.string.local_res_setting_fhd)); }
                });
            }
            if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_720P)) {
                profileItems.add(new CameraSettings.ProfileProvider() {
                    @Override public CamcorderProfile getProfile() { return(CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_720P)); }
                    @Override public String toString() { return (context.getString(R.string.local_res_setting_hd)); }
                });
            }
            if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_480P)) {
                profileItems.add(new CameraSettings.ProfileProvider() {
                    @Override public CamcorderProfile getProfile() { return (CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_480P)); }
                    @Override public String toString() { return (context.getString(R.string.local_res_setting_480p)); }
                });
            }
        }
    }

    /**
     * The caller's profile object is normalized in place before its frame size is copied; this
     * runs without the lock applyResolution takes.
     */
    public void setProfile (CamcorderProfile profile) { selectedProfile = profile; applyProfileDefaults(profile); applyProfileSize(profile); }
    /**
     * Copies values, so later changes to res do not reach this controller.
     */
    public void setResolution (Resolution res) { resolution.copyFrom(res); }
    /**
     * A non-Camera.Size argument throws ClassCastException.
     */
    @Override public void setPreviewSize (Object object) { previewSize = (Camera.Size) object; }

    /**
     * Profiles win over raw sizes: 2160p, a UHD or QHD default, 1080p, 720p, then 480p. The 480p
     * profile applies only if it is exactly 854x480, otherwise nothing changes; availableSizes is
     * used only when no listed profile exists.
     */
    public void selectPreviewSize(List<Camera.Size> availableSizes) {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_2160P))) {
            setProfile(CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_2160P));
        } else if ((defaultProfile.videoFrameWidth == ResolutionPreset.UHD.width) && (defaultProfile.videoFrameHeight == ResolutionPreset.UHD.height)) {
            useDefaultProfile();
        } else if ((defaultProfile.videoFrameWidth == ResolutionPreset.QHD.width) && (defaultProfile.videoFrameHeight == ResolutionPreset.QHD.height)) {
            useDefaultProfile();
        } else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_1080P)) {
            setProfile(CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_1080P));
        } else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_720P)) {
            setProfile(CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_720P));
        } else if(CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_480P)) {
            CamcorderProfile prof = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_480P);

            if((prof.videoFrameWidth == ResolutionPreset.FWVGA.width) && (prof.videoFrameHeight == ResolutionPreset.FWVGA.height)) {
                setProfile(prof);
            }
        } else {
            chooseAndApplySize(availableSizes);
        }
    }

    // returns the largest size and a smaller size that shrinks while its height exceeds maxSurfaceHeight
    public Camera.Size[] computeBestSizes(int maxSurfaceHeight, List<Camera.Size> availableSizes) {
        // An empty list throws IndexOutOfBoundsException; null entries are skipped, and a null
        // first entry gives way to the first non-null one.
        Camera.Size largest = availableSizes.get(0);
        Camera.Size nearest = availableSizes.get(0);
        final int size = availableSizes.size();

        for (int i = 1; i < size; i++) {
            if (availableSizes.get(i) != null) {
                if (largest != null) { largest = pickSize(0, availableSizes.get(i), largest); } else { largest = availableSizes.get(i); }
                // Example: max 1080 with 3840x2160, 1920x1080, 1280x720 gives largest 3840x2160
                // and nearest 1920x1080, since nearest stops shrinking once its height is 1080.
                if (nearest != null) { if (nearest.height > maxSurfaceHeight) { nearest = pickSize(1, availableSizes.get(i), nearest); } } else { nearest = availableSizes.get(i); }
            }
        }

        return (new Camera.Size[] { largest, nearest });
    }

    @Override public int getDisplayRotation() { return (displayRotation); }
    /**
     * (45 + d) / 90 * 90 snaps to the nearest multiple of 90 by integer division: 130 gives 90,
     * 350 gives 360 (same as 0 after the modulo), -1 gives 0.
     */
    @Override public int applyDisplayRotation(int rotationDegrees) { return(displayRotation = (computeRotation((45 + rotationDegrees) / 90 * 90, false))); }
    public void chooseAndApplySize(List<Camera.Size> availableSizes) { Camera.Size picked = chooseSize(availableSizes); if (picked != null) { applySize(picked); } else { useDefaultProfile(); } }
    @Override public int getCaptureRotation() { return (captureRotation); }
    /**
     * Snaps like applyDisplayRotation but leaves the front-camera result unmirrored.
     */
    @Override public void setCaptureRotation(int captureRotationDegrees) { captureRotation = computeRotation((45 + captureRotationDegrees) / 90 * 90, true); }
    /**
     * Only the field read is locked; callers get the live object later setters change.
     */
    @Override public Resolution getResolution() { Resolution current; synchronized (this) { current = resolution; } return (current); }
    /**
     * buildProfileList must have run, and index must lie within that list.
     */
    @Override public void selectProfileItem(int index) { setProfile(profileItems.get(index).getProfile()); }
    @Override public boolean isProfileSelected() { return (selectedProfile != null); }
    @Override public boolean isDefaultProfile() { return (defaultProfile.equals(selectedProfile)); }
    @Override public CamcorderProfile getDefaultProfile() { return (defaultProfile); }
    @Override public CamcorderProfile getSelectedProfile() { return selectedProfile; }
}

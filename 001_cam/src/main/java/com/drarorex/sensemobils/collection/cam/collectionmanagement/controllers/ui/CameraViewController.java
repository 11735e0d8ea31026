/*
 * Puts the camera preview into the activity's device layout. The constructor stores the session
 * and the contract, finds the device layout view, inflates the camera layout into it and hands the
 * preview view to the capture controller.
 */
package com.drarorex.sensemobils.collection.cam.collectionmanagement.controllers.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drarorex.sensemobils.collection.cam.R;
import com.drarorex.sensemobils.collection.cam.collectionmanagement.camera.DeviceSession;
import com.drarorex.sensemobils.collection.cam.collectionmanagement.controllers.MainActivity;
import com.drarorex.sensemobils.collection.cam.datapresentation.contracts.BaseCameraContract;
import com.drarorex.sensemobils.collection.cam.datapresentation.contracts.CaptureController;

public class CameraViewController implements CameraHost {
    private int deviceLayoutId = R.id.deviceLayout;
    private int deviceNameId = R.id.deviceName;
    private int camLayoutId = R.layout.cam_view;
    private int cam2LayoutId = R.layout.cam2_view;
    private int camViewId = R.id.camView;
    private View view;
    private DeviceSession deviceSession;
    private BaseCameraContract cameraContract;

    public CameraViewController(MainActivity activity, DeviceSession deviceSession, BaseCameraContract captureController) {
        // The contract must be set before initialize, because attachCameraView uses it.
        setDeviceSession(deviceSession);
        setCameraContract(captureController);
        initialize(activity);
    }

    /**
     * cameraContract must also be a CaptureController, or the cast throws.
     */
    private void attachCameraView(LayoutInflater inflater, ViewGroup holder) {
        View surfaceView = inflateCameraView(inflater, holder);

        ((CaptureController) cameraContract).attachView(surfaceView);
    }

    private void setDeviceSession(DeviceSession deviceSession) {
        this.deviceSession = deviceSession;
    }

    private void initialize(MainActivity activity) {
        setView(activity.findViewById(deviceLayoutId));
        LayoutInflater inflater = LayoutInflater.from(activity);
        // The device layout view must be a ViewGroup, since the camera layout is inflated into it.
        attachCameraView(inflater, (ViewGroup) getView());
    }

    private void setCameraContract(BaseCameraContract cameraContract) {
        this.cameraContract = cameraContract;
    }

    private View inflateCameraView(LayoutInflater inflater, ViewGroup holder) {
        // With attachToRoot true, inflate adds the layout to holder and returns holder. The lookup
        // therefore searches the whole holder for the preview view.
        return inflater.inflate(camLayoutId, holder, true).findViewById(camViewId);
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }
}

package com.drarorex.sensemobils.management.cams.mainmanagement.controllers;

import android.hardware.Camera;
import android.os.Build;
import android.view.View;

import com.drarorex.sensemobils.management.cams.datapresentation.preview.CameraContract;
import com.drarorex.sensemobils.management.cams.datapresentation.preview.CameraControlContract;
import com.drarorex.sensemobils.management.cams.datapresentation.preview.CameraPresenter;
import com.drarorex.sensemobils.management.cams.datapresentation.preview.LifecycleContract;
import com.drarorex.sensemobils.management.cams.datapresentation.recording.ListenerHolder;
import com.drarorex.sensemobils.management.cams.mainmanagement.camerasettings.BluetoothDeviceWrapper;
import com.drarorex.sensemobils.management.cams.mainmanagement.camerasettings.CameraControllerImpl;
import com.drarorex.sensemobils.management.cams.mainmanagement.camerasettings.DeviceInfo;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.commands.CameraSettings;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.commands.maincommands.GalleryCommand;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.commands.maincommands.VideoResolutionCommand;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.overlays.CamViewController;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.overlays.CameraGridController;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.overlays.ViewLifecycle;

import java.util.ArrayList;
import java.util.List;

/**
 * Controller for
 * Local Camera
 * Has only one panel,
 * kept in a List
 */
public class CameraController implements CameraGridController.BarsListener, MainController {
    private List<LifecycleContract> panels;
    private MainActivity activity;
    private DeviceInfo camera;
    private ViewLifecycle view;

    /**
     * The constructor fills the panel list right away by calling setContent with an empty device
     * wrapper. getFirstPanel, getSettings and getPresenter rely on index 0 existing.
     */
    public CameraController(MainActivity activity) {
        this.activity = activity;
        setContent(new BluetoothDeviceWrapper(null));
    }

    /**
     * The listener list follows the array order: GalleryCommand first, VideoResolutionCommand second. Each
     * click only calls dismiss() on its command.
     */
    private List<View.OnClickListener> buildClickListeners(final MainActivity activity) {
        List<View.OnClickListener> clickListeners = new ArrayList<>();
        for (final Dismissable dismissable : new Dismissable[]{new GalleryCommand(activity),
                new VideoResolutionCommand(activity)}) {
            clickListeners.add(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissable.dismiss();
                }
            });
        }
        return clickListeners;
    }

    /**
     * Returns the first back-facing camera by id. Front or external cameras are never chosen.
     */
    private static com.drarorex.sensemobils.management.cams.mainmanagement.camerasettings.CameraController findBackCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        int cameraCount = Camera.getNumberOfCameras();

        for (int id = 0; id < cameraCount; id++) {
            Camera.getCameraInfo(id, info);

            // found a suitable camera
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return new CameraControllerImpl(id, info);
            }
        }

        // Id -1 with a blank CameraInfo means no back-facing camera was found. This includes
        // devices where getNumberOfCameras returns 0.
        return new CameraControllerImpl(-1, new Camera.CameraInfo());
    }

    public ViewLifecycle getView() {
        return view;
    }

    @Override
    public void setContent(DeviceInfo info) {
        // Each call builds a new one-element panel list, replacing the previous one.
        com.drarorex.sensemobils.management.cams.mainmanagement.camerasettings.CameraController backCamera = findBackCamera();
        panels = new ArrayList<>();
        panels.add(new CameraPresenter(activity, backCamera));

        // The camera field must be set before the view is built, because CamViewController
        // receives that field, not the info argument.
        setCamera(info);
        // The panel must be registered as the local panel before the view is built, because
        // CameraView reads it back through activity.getValue() when the cam view is inflated.
        activity.setLocalPanel(panels.get(0));
        List<View.OnClickListener> clickListeners = buildClickListeners(activity);
        setView(new CamViewController(activity.getLayoutController(), clickListeners, camera, panels.get(0)));
    }

    public void setView(ViewLifecycle view) {
        this.view = view;
    }

    /**
     * Assumes the single panel also implements CameraControlContract. Otherwise the cast throws
     * ClassCastException.
     */
    public CameraControlContract getFirstPanel() {
        return (CameraControlContract) panels.get(0);
    }

    public void setCamera(DeviceInfo camera) {
        this.camera = camera;
    }

    @Override
    public void release() {
        getView().unregister();
    }

    public void refreshPanel() {
        getFirstPanel().startCapture();
    }

    @Override
    public void onEnterFullscreen() {
        // The panel reset runs only on API levels below 14. On newer levels this does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            getFirstPanel().onStart();
        }
    }

    @Override
    public void onExitFullscreen() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            getFirstPanel().onStart();
        }
    }

    public CameraSettings getSettings() {
        return ((CameraControlContract) panels.get(0)).getSettings();
    }

    /**
     * Forwards the pause to every panel in list order. There is only ever one.
     */
    public void pause() {

        for (LifecycleContract panel: panels) {
            panel.onIdle();
        }
    }

    public void resume() {
        for (LifecycleContract panel: panels) {
            panel.onResume();
        }
    }

    @Override
    public DeviceInfo getContent() {
        return camera;
    }

    @Override
    public ListenerHolder getControls() {
        // Like getPresenter, this casts panel 0 to CameraContract and throws ClassCastException if
        // it does not implement it.
        return ((CameraContract) panels.get(0)).getControls();
    }

    @Override
    public CameraContract getPresenter() {
        return (CameraContract)panels.get(0);
    }
}

/*
 * Runs a Camera2 preview on this surface view. After setCamera supplies an open CameraDevice,
 * startCapture builds a request that targets this view's surface and, optionally, a recorder
 * surface, and opens a capture session over the same surfaces. Once the session is configured it
 * either repeats the request or captures one frame. Session and capture callbacks run on a handler
 * bound to the thread that created the view. The session is stored only when the first frame
 * starts.
 */
package com.drarorex.sensemobils.management.cams.datapresentation.views;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceView;
import android.widget.Toast;

import com.drarorex.sensemobils.management.cams.bluetooth.CameraRecorder;
import com.drarorex.sensemobils.management.cams.mainmanagement.camerasettings.CameraController;

import java.util.ArrayList;
import java.util.List;

public class Camera2View extends SurfaceView implements PreviewSurface {

    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private CameraController model;
    /**
     * A no-argument Handler binds to the looper of the constructing thread, so that thread must
     * have one.
     */
    private Handler handler = new Handler();

    public Camera2View(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    public void start() {
        // A plain preview: the preview template, a repeating request, flash off and no recorder.
        startCapture(CameraDevice.TEMPLATE_PREVIEW, 0, CaptureRequest.FLASH_MODE_OFF, null);
    }

    // captureMode: 0 repeats the request, 1 captures a single frame
    public void startCapture(int template, int captureMode, int flashMode, final CameraRecorder cameraRecorder) {

        final Context context = getContext();
        final List<Surface> targetSurfaces = new ArrayList<>();

        // Every surface the request targets must also be a session output, so the same surfaces go
        // into both the list and the builder.
        if (cameraRecorder != null)
            targetSurfaces.add(cameraRecorder.getSurface());

        targetSurfaces.add(getHolder().getSurface());

        try {
            // setCamera must have been called first; a null device fails here.
            final CaptureRequest.Builder captureRequestBuilder = cameraDevice.createCaptureRequest(template);
            captureRequestBuilder.set(CaptureRequest.FLASH_MODE, flashMode);

            if (cameraRecorder != null)
                captureRequestBuilder.addTarget(cameraRecorder.getSurface());

            captureRequestBuilder.addTarget(getHolder().getSurface());

            final CaptureRequest captureRequest = captureRequestBuilder.build();

            // Session creation is asynchronous; the prepared request is sent only from
            // onConfigured.
            cameraDevice.createCaptureSession(targetSurfaces, new CameraCaptureSession.StateCallback() {

                @Override
                public void onClosed(CameraCaptureSession session) {
                    super.onClosed(session);
                }

                @Override
                public void onConfigured(CameraCaptureSession session) {
                    try {
                        // Values other than 0 and 1 configure the session but submit no request.
                        switch (captureMode) {
                            case 0:
                                try {
                                    session.setRepeatingRequest(captureRequest, new CameraCaptureSession.CaptureCallback() {

                                        @Override
                                        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
                                            super.onCaptureStarted(session, request, timestamp, frameNumber);
                                            // captureSession is set only when a frame actually
                                            // starts, not when the session is configured.
                                            captureSession = session;
                                        }
                                    }, handler);
                                } catch (IllegalStateException ignored) {
                                }

                                break;
                            case 1:
                                session.capture(captureRequest, new CameraCaptureSession.CaptureCallback() {

                                    @Override
                                    public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
                                        super.onCaptureStarted(session, request, timestamp, frameNumber);
                                        captureSession = session;
                                    }
                                }, handler);
                                break;
                        }

                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    // Configuration failure is only shown to the user; no retry is made.
                    Toast.makeText(context, "Camera configuration failed", Toast.LENGTH_LONG).show();
                }
            }, handler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stop() {

    }

    public CameraDevice getCamera() {
        return cameraDevice;
    }

    public void setCamera(CameraDevice d) {
        this.cameraDevice = d;
    }

    public CameraController getModel() {
        return model;
    }

    public void setModel(CameraController model) {
        this.model = model;
    }
}

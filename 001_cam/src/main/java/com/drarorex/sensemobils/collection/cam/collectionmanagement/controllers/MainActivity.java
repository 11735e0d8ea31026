/*
 * Wires the camera app together. onCreate picks the first back-facing camera, builds a
 * CameraController for it, gives that controller to a CameraViewController and to the preview
 * SurfaceView's holder as its callback, and registers a low-battery receiver. onStart starts the
 * controller once the camera, audio and storage permissions are granted, or after the permission
 * dialog answers; onStop stops it and onDestroy resets it. ensureConnection creates the Bluetooth
 * Transport on first use and shares it with the controller through setTransport.
 */
package com.drarorex.sensemobils.collection.cam.collectionmanagement.controllers;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.drarorex.sensemobils.collection.cam.R;
import com.drarorex.sensemobils.collection.cam.bluetooth.OutputChannel;
import com.drarorex.sensemobils.collection.cam.bluetooth.Transport;
import com.drarorex.sensemobils.collection.cam.collectionmanagement.camera.CameraDetails;
import com.drarorex.sensemobils.collection.cam.collectionmanagement.camera.LocalDevice;
import com.drarorex.sensemobils.collection.cam.collectionmanagement.controllers.commands.MainCommands;
import com.drarorex.sensemobils.collection.cam.collectionmanagement.controllers.commands.PreviewViewCommand;
import com.drarorex.sensemobils.collection.cam.collectionmanagement.controllers.ui.CameraViewController;
import com.drarorex.sensemobils.collection.cam.collectionmanagement.controllers.ui.DialogUtils;
import com.drarorex.sensemobils.collection.cam.datapresentation.contracts.CameraController;
import com.drarorex.sensemobils.collection.cam.stream.codec.Codec;

/**
 * Launcher of the camera app: shows the back camera's preview and serves it to the manager
 */
public class MainActivity extends Activity {
    private MainCommands commands;
    private CameraController controller;
    private Transport<Byte, byte[], Codec<Byte, byte[], OutputChannel>> transport;
    // Low battery: the manager is told with 17
    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the main thread, since the receiver is registered without a handler.
            controller.sendBatteryLow();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Until this runs, every AdManager method treats ads as disabled.
        AdManager.initAds(this);
        // Creating MainCommands here gives it a StatFs before anything calls the static
        // hasFreeSpace.
        commands = new MainCommands(this);
        // The first back camera; with none the id stays -1 and the start gives the camera error.
        Camera.CameraInfo info = new Camera.CameraInfo();
        int cameraId = -1;
        // The loop stops at the first match and reuses info. With camera 0 front-facing and camera
        // 1 back-facing, cameraId becomes 1 and info holds camera 1's data; with no back camera,
        // info holds the last camera checked.
        for (int i = 0; i < Camera.getNumberOfCameras() && cameraId == -1; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) cameraId = i;
        }
        ((TextView) findViewById(R.id.deviceName)).setText(Build.MODEL);
        controller = new CameraController(this, new CameraDetails(cameraId, info));
        // Constructed only for what its constructor sets up; no reference is kept here.
        new CameraViewController(this, new LocalDevice(Build.MODEL), controller);
        ((SurfaceView) findViewById(R.id.camView)).getHolder().addCallback(controller);
        // Paired with unregisterReceiver in onDestroy, so the receiver lives as long as the
        // activity.
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_LOW));
    }

    private String[] permissions() {
        return new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    @Override
    protected void onStart() {
        super.onStart();
        boolean granted = true;
        // Below Android M permissions are granted at install, so granted stays true and the
        // controller starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // granted is ANDed over all three, so one missing permission makes the activity
            // request all of them.
            for (String permission : permissions())
                granted &= checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) controller.start();
        else requestPermissions(permissions(), 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Without the camera permission the start fails with the camera error.
        controller.start();
    }

    @Override
    protected void onStop() {
        controller.stop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(batteryReceiver);
        // The controller is reset only after the receiver is gone, so no low-battery broadcast
        // reaches it after reset.
        controller.reset();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the help item is handled here; other items get the default handling.
        if (item.getItemId() == R.id.action_help) {
            DialogUtils.showHelp(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public MainCommands getCommands() {
        return commands;
    }

    /**
     * The toggle button shows and hides the device name over the preview
     */
    public void bindToggleCameraButton(final PreviewViewCommand command) {
        // The command acts on the deviceName TextView that onCreate filled with the device model.
        command.setView(findViewById(R.id.deviceName));
        findViewById(R.id.toggleCameraButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                command.execute();
            }
        });
    }

    /**
     * Listens for the manager's connection, unless already listening or connected
     */
    public void ensureConnection() {
        // One Transport serves the activity's whole lifetime; later calls only call listen, which
        // does nothing while its thread exists.
        if (transport == null) {
            transport = new Transport<>(controller);
            // The controller gets the transport before listening starts, so it is already set when
            // a manager's first command arrives.
            controller.setTransport(transport);
        }
        transport.listen();
    }
}

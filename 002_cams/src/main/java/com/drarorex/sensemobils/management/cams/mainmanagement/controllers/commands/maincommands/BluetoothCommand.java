/*
 * Runs one of several actions on dismiss, chosen by an integer mode. Mode 3 loads a native ad.
 * Mode 1 with Bluetooth available goes through the permission check, then adapter enabling, then a
 * discovery dialog. Other modes build a controller. The dialog lists bonded devices that are not
 * yet DeviceController cameras. Picking one adds it as an unconnected camera and offers to send a
 * bundled APK to a Bluetooth send activity. The sharing flag and the devices list are static, so
 * every instance reads and writes the same state.
 */
package com.drarorex.sensemobils.management.cams.mainmanagement.controllers.commands.maincommands;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.drarorex.sensemobils.management.cams.bluetooth.TaskExecutor;
import com.drarorex.sensemobils.management.cams.mainmanagement.camerasettings.BluetoothDeviceWrapper;
import com.drarorex.sensemobils.management.cams.mainmanagement.camerasettings.DeviceInfo;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.AdsManager;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.ControllerFactory;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.DeviceController;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.Dismissable;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.MainActivity;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.MainController;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.overlays.DialogButtonClickListener;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.overlays.DialogFactory;
import com.drarorex.sensemobils.management.cams.trial.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BluetoothCommand extends BaseCommand implements Dismissable {
    /**
     * Picks the branch taken in dismiss and is passed to ControllerFactory.create for each
     * controller built here. Only 0, 1 and 3 are tested in this class.
     */
    private int mode;
    /**
     * Static, so the value set by shareApk is seen through isSharing from any instance; only
     * setSharing changes it.
     */
    private static boolean sharing;
    /**
     * Created anew only in showDiscoveryDialog, so isNotListed and rememberDevice need that method
     * to have run first. Its order must match the dialog's rows, because a click at position which
     * reads devices.get(which).
     */
    private static List<BluetoothDevice> devices;

    /**
     * Private and assigned nowhere else, so isActive returns true and dismiss does not skip its
     * work.
     */
    private boolean active = true;

    public BluetoothCommand(MainActivity activity, int mode) {
        super(activity);
        setMode(mode);
    }

    /**
     * Returns the first resolving activity whose package name contains "bluetooth", or null; a
     * null package leaves the intent to normal resolution. The query flags depend on API level:
     * system apps only from N, all matches on M, default-category matches below M.
     */
    private static String findBluetoothPackage(PackageManager packageManager, Intent intent) {
        int flags = PackageManager.MATCH_DEFAULT_ONLY;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            flags = PackageManager.MATCH_SYSTEM_ONLY;
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = PackageManager.MATCH_ALL;
        }

        List<ResolveInfo> info = packageManager.queryIntentActivities(intent, flags);

        for (ResolveInfo resolveInfo : info) {

            if (resolveInfo.activityInfo.packageName.contains("bluetooth")) {
                return resolveInfo.activityInfo.packageName;
            }

        }

        return null;
    }

    private void shareApk(Uri uri) {
        Intent share = new Intent(Intent.ACTION_SEND);
        // The read-grant flag lets the receiving app open the content URI without storage
        // permission of its own.
        share.setType("*/*")
             .putExtra(Intent.EXTRA_STREAM, uri)
             .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
             .setPackage(findBluetoothPackage(activity.getPackageManager(), share));

        // Set before the share activity starts; the flag is read only through isSharing().
        setSharing(true);
        activity.startActivity(share);
    }

    /**
     * Sets the wrapped device's connected state, binds it to the controller and appends the
     * controller to the activity's camera list, where isNewDevice will then find its address.
     */
    private void addDeviceEntry(MainController controller, DeviceInfo deviceInfo, boolean connected) {
        deviceInfo.setConnected(connected);
        controller.setContent(deviceInfo);
        getActivity().getCameras().add(controller);
    }

    public static void setSharing(boolean isSharing) {
        sharing = isSharing;
    }

    /**
     * Matching uses List.contains and therefore BluetoothDevice.equals.
     */
    public static boolean isNotListed(BluetoothDevice device) {
        return !devices.contains(device);
    }

    /**
     * Only DeviceController entries are compared, by address; other controller types are ignored.
     * The loop does not stop at a match, and the result is false if any entry matches. Example:
     * with a DeviceController for address A in cameras, device A gives false and device B gives
     * true.
     */
    public static boolean isNewDevice(BluetoothDevice device, List<MainController> cameras) {
        boolean result = true;

        for (MainController controller: cameras) {

            if (controller instanceof DeviceController &&
                    controller.getContent().getAddress().equals(device.getAddress())) {
                result = false;
            }

        }

        return result;
    }

    public static void rememberDevice(BluetoothDevice device) {
        devices.add(device);
    }

    public static boolean isSharing() {
        return sharing;
    }

    /**
     * A controller is built for every mode, but only mode 0 appends it to the camera list; for
     * other modes this method keeps no reference to it.
     */
    private void addMainController() {
        MainController controller = ControllerFactory.create(mode, activity);

        if (mode == 0) {
            getActivity().getCameras().add(controller);
        }

    }

    /**
     * The factory result is cast to AdsManager.AdHost, so the controller made for this mode must
     * implement it or a ClassCastException is thrown.
     */
    private void loadNativeAd() {
        AdsManager.loadNative((AdsManager.AdHost)ControllerFactory.create(mode, activity));
    }

    /**
     * Copies the bundled raw APK into an "internal" cache subfolder, then shares it. On API 11 to
     * 16 the external cache is used, mounted external storage is required and the URI comes from a
     * media scan. Later versions use the app cache and a FileProvider URI.
     */
    private void shareServerApk() {
        File parent = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            String state = Environment.getExternalStorageState();

            // If external storage is not mounted, a toast is shown and nothing is written or
            // shared.
            if (!state.equals(Environment.MEDIA_MOUNTED)) {
                Toast.makeText(activity, R.string.share_sensemobil_error_message, Toast.LENGTH_LONG).show();
                return;
            }
            else {
                parent = activity.getExternalCacheDir();
            }

        }
        else {
            parent = activity.getCacheDir();
        }

        File cachePath = new File(parent, "internal");
        boolean cacheIsCreated = false;

        if (!cachePath.exists()) {
            cacheIsCreated = cachePath.mkdir();
        }

        // Goes on if the folder already existed or mkdir created it; if neither is true, nothing
        // is shared and no message is shown.
        if (cacheIsCreated || cachePath.exists()) {
            File appServerApk = new File(cachePath, "appserver.apk");
            SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);

            // The copy is redone when the file is missing or the isFirstAPKRead preference is
            // still true, so the first share after install always writes a fresh file.
            if (!appServerApk.exists() || preferences.getBoolean("isFirstAPKRead", true)) {
                try (InputStream in = activity.getResources().openRawResource(R.raw.appserver)) {
                    // The buffer is sized from available() and filled by a single read before the
                    // whole buffer is written out.
                    byte[] buffer = new byte[in.available()];

                    in.read(buffer);

                    try (FileOutputStream fileOutputStream = new FileOutputStream(appServerApk)) {
                        fileOutputStream.write(buffer);
                    }

                    // The flag is cleared only after a successful write, so a failed copy is tried
                    // again on the next share.
                    preferences.edit().putBoolean("isFirstAPKRead", false)
                                      .apply();
                }
                catch (IOException e) {
                    // The partial file is deleted so the exists check will not accept it on the
                    // next attempt.
                    Toast.makeText(activity, R.string.share_error_message, Toast.LENGTH_LONG).show();
                    appServerApk.delete();
                    return;
                }

            }

            // Same API window as above: the file is in the external cache, and the URI passed to
            // shareApk comes from the scanner's completion callback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                MediaScannerConnection.scanFile(activity.getApplicationContext(), new String[] {appServerApk.toString()}, new String[] {
                        MimeTypeMap.getSingleton().getMimeTypeFromExtension("apk")}, new MediaScannerConnection.OnScanCompletedListener() {

                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        shareApk(uri);
                    }
                });

            }
            else {
                // getFileProviderAuthority must name a provider whose paths cover the cache
                // "internal" folder, or getUriForFile throws IllegalArgumentException.
                shareApk(FileProvider.getUriForFile(getActivity(), getActivity().getFileProviderAuthority(), appServerApk));
            }

        }

    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Mode 1 takes this path only when the activity reports Bluetooth available; otherwise it
     * falls through to addMainController. The discovery dialog opens only when both permissions
     * are held and the adapter is already enabled; each missing step triggers its own request
     * instead.
     */
    @Override
    public void dismiss() {

        if (isActive()) {

            if (mode == 3) {
                loadNativeAd();
            }
            else if (mode == 1 && activity.checkBluetoothAvailable()) {
                int permissionGranted = PackageManager.PERMISSION_GRANTED;

                if (!(ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH) == permissionGranted &&
                          ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_ADMIN) == permissionGranted)) {
                    // Request code 1 identifies this permission result in the activity's callback;
                    // this call returns without showing the dialog.
                    ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN}, 1);
                    return;
                }
                else {

                    if (!activity.getBluetoothAdapter().isEnabled()) {
                        activity.requestBluetoothEnable(true);
                    }
                    else {
                        showDiscoveryDialog();
                    }

                }

            }
            else {
                addMainController();
            }

        }

    }

    /**
     * Adds the device as a camera marked not connected and returns the new controller.
     */
    public MainController addDevice(BluetoothDevice device) {
        MainController controller = ControllerFactory.create(mode, activity);
        addDeviceEntry(controller, new BluetoothDeviceWrapper(device), false);
        return controller;
    }

    /**
     * Same as addDevice, but the entry is marked connected.
     */
    public MainController connectDevice(BluetoothDevice device) {
        MainController controller = ControllerFactory.create(mode, activity);
        addDeviceEntry(controller, new BluetoothDeviceWrapper(device), true);
        return controller;
    }

    public void showDiscoveryDialog() {
        // A fresh list for each dialog keeps device indices aligned with the new, empty adapter
        // created in onShow.
        devices = new ArrayList<>();

        final BluetoothAdapter bluetoothAdapter = activity.getBluetoothAdapter();
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.bluetooth_devices_view, null);

        final Dialog dialog = DialogFactory.createDialog(activity, R.layout.bluetooth_devices_title_view, R.string.bt_devices_message)
                                           .setBodyView(view)
                                           .setNegativeButton2(android.R.string.cancel, new DialogButtonClickListener() {
                                               @Override
                                               public void onButtonClick(DialogInterface dialog, int which) {
                                                   bluetoothAdapter.cancelDiscovery();
                                               }

                                           })
                                           .build();

        // Any dismissal cancels discovery and calls restoreAllPriorities, undoing the
        // lowerAllPriorities done in onShow.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface deviceDialog) {
                bluetoothAdapter.cancelDiscovery();
                TaskExecutor.restoreAllPriorities();
            }

        });

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface deviceDialog) {
                // Rows hold only device names; the matching BluetoothDevice sits at the same index
                // in devices.
                final ArrayAdapter arrayAdapter = new ArrayAdapter(activity, R.layout.bluetooth_device_view, R.id.btDeviceView, new ArrayList<String>());
                ListView deviceView = (ListView) dialog.findViewById(R.id.bluetoothView);

                deviceView.setAdapter(arrayAdapter);
                activity.setBluetoothDialog(dialog);
                deviceView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
                        // The dismissal also makes the dismiss listener stop discovery and restore
                        // priorities.
                        dialog.dismiss();
                        bluetoothAdapter.cancelDiscovery();

                        // which is the row position, and it matches devices because each name and
                        // its device are appended together.
                        final BluetoothDevice device = BluetoothCommand.devices.get(which);
                        // The chosen device is added as an unconnected camera before the share
                        // prompt, whatever the user answers.
                        addDevice(device);

                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                        builder.setTitle(R.string.share_sensemobil_title)
                               .setIcon(R.drawable.ic_sensemobil)
                               .setMessage(R.string.share_sensemobil_desc)
                               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                   @Override
                                   public void onClick(DialogInterface dialog, int which) {
                                       // OK copies and sends the bundled APK; the No button shows
                                       // an interstitial ad instead.
                                       shareServerApk();
                                   }

                               })
                               .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                                   @Override
                                   public void onClick(DialogInterface dialog, int which) {
                                       AdsManager.showInterstitial(activity);
                                   }

                               });

                        builder.create().show();
                    }

                });

                Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

                if (pairedDevices.size() > 0) {

                    for (BluetoothDevice device: pairedDevices) {

                        // A device is listed only if no DeviceController camera has its address;
                        // its name and the device are appended together so that indices stay
                        // aligned.
                        if (isNewDevice(device, getActivity().getCameras())) {
                            arrayAdapter.add(device.getName());
                            rememberDevice(device);
                        }

                    }

                }

                // lowerAllPriorities runs before discovery; dismiss undoes it with restoreAllPriorities.
                TaskExecutor.lowerAllPriorities();
                bluetoothAdapter.startDiscovery();
            }

        });

        dialog.show();
    }

}

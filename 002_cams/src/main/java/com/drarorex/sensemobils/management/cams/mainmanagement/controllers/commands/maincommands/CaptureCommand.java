/*
 * Lists the files held on a connected camera and starts a download of the one the user picks.
 * dismiss opens the dialog only if the DeviceController is connected. On show, the listener
 * attaches the shared adapter and sends this command to the controller, and file entries come back
 * through handlePacket. Each FileItem joins the adapter through a handler on the main looper,
 * whatever thread handlePacket runs on. A row click starts the transfer, or saves the index for
 * resumeTransfer while storage permission is requested; closing the dialog empties the list.
 */
package com.drarorex.sensemobils.management.cams.mainmanagement.controllers.commands.maincommands;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drarorex.sensemobils.management.cams.io.PhotoData;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.AdsManager;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.Dismissable;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.DeviceController;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.MainActivity;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.MainController;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.overlays.DialogButtonClickListener;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.overlays.DialogFactory;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.overlays.ItemAdapter;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.overlays.ViewFactory;
import com.drarorex.sensemobils.management.cams.trial.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CaptureCommand extends BaseCommand implements PacketCommand, Dismissable {

    /**
     * Static and bound to the main looper; message.obj must be a FileItem, which carries its own
     * adapter, so one handler serves every instance.
     */
    private static Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message message) {
            ((FileItem)message.obj).addToAdapter();
        }

    };

    /**
     * Shared with the listener. It holds FileItem rows and, in packages ending in "trial",
     * BannerItem rows, so adapter positions count banners too.
     */
    private ItemAdapter<ViewFactory> fileAdapter;
    private MainController controller;
    private FileListListener listener;

    // currently clicked file
    private int fileIndex;

    public CaptureCommand(MainActivity activity, MainController controller) {
        super(activity);
        this.controller = controller;

        fileAdapter = new ItemAdapter<>(activity, new ArrayList<ViewFactory>());
        // The listener holds this command only weakly, but keeps direct references to the adapter
        // and the activity.
        listener = new FileListListener(this);
    }

    /**
     * index is an adapter position. A banner row fails the FileItem cast, and the catch turns that
     * click into a no-op. The file's id is sent to the camera as its request before the service
     * starts with the "file_name" extra.
     */
    private void startReceive(int index) {

        try {
            FileItem fileItem = (FileItem)fileAdapter.getItem(index);

            Intent startFileTransfer = new Intent(activity, BluetoothReceiveFileCommand.class);

            ((DeviceController)controller).requestFile(fileItem.getFileId());
            startFileTransfer.putExtra("file_name", fileItem.getFileName());

            // The receive service gets the file name only through the "file_name" extra.
            activity.startService(startFileTransfer);
        }
        catch (Exception e) {
        }

    }

    /**
     * Does nothing if the controller is not connected. The title appends the device name to the
     * list-files label. One listener object is the return button, dismiss, show and item-click
     * handler.
     */
    private void showFileDialog() {

        if (((DeviceController)controller).isConnected()) {
            LayoutInflater inflater = activity.getLayoutInflater();
            View view = inflater.inflate(R.layout.remote_files_view, null);
            final Dialog dialog =  DialogFactory.createDialogWithTitle(activity, activity.getString(R.string.list_files_title) + controller.getContent().getName())
                                                .setBodyView(view)
                                                .setNegativeButton2(R.string.return_desc, listener)
                                                .build();

            dialog.setOnDismissListener(listener);
            dialog.setOnShowListener(listener);

            dialog.show();
        }

    }

    /**
     * Uses the index saved by onItemClick when the storage permission check failed.
     */
    public void resumeTransfer() {
        startReceive(fileIndex);
    }

    @Override
    public void handlePacket(PhotoData data) {

        try {
            // Any failure while building the item drops that packet without notice.
            FileItem fileItem = new FileItem(data, fileAdapter);

            handler.obtainMessage(0, fileItem).sendToTarget();
        }
        catch (Exception e) {
        }

    }

    @Override
    public void dismiss() {
        showFileDialog();
    }

    /**
     * Static and holding the command weakly, so the dialog callbacks do not keep it alive. The
     * callbacks take captureRef.get() and use it directly, so they assume the command is still
     * reachable while the dialog is open.
     */
    private static final class FileListListener extends DialogButtonClickListener implements DialogInterface.OnDismissListener, DialogInterface.OnShowListener, AdapterView.OnItemClickListener {
        WeakReference<CaptureCommand> captureRef;
        ItemAdapter<ViewFactory> fileAdapter;
        MainActivity activity;

        private FileListListener(CaptureCommand captureCommand) {
            captureRef = new WeakReference<>(captureCommand);

            fileAdapter = captureCommand.fileAdapter;
            activity = captureCommand.activity;
        }

        @Override
        public void onButtonClick(DialogInterface dialogInterface, int i) {

        }

        @Override
        public void onDismiss(DialogInterface fileDialog) {

            // Clearing removes banners and files, so the next show starts from an empty list
            // before asking the camera again.
            if (!this.fileAdapter.isEmpty()) this.fileAdapter.clear();

            AdsManager.showInterstitial(activity);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
            CaptureCommand captureCommand = this.captureRef.get();

            // With storage permission the transfer starts at once. Otherwise the row index and the
            // command are given to the activity and request code 6 is raised, so resumeTransfer
            // can reuse the saved index.
            if (ContextCompat.checkSelfPermission(this.activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                captureCommand.startReceive(which);
            }
            else {
                captureCommand.fileIndex = which;
                activity.setCaptureCommand(captureCommand);
                ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 6);
            }

        }

        @Override
        public void onShow(DialogInterface fileDialog) {

            // In trial packages two banner rows are added before sendCommand asks for files, so
            // file rows begin at position 2. A click on position 0 or 1 fails the FileItem cast
            // and ends in startReceive's catch.
            if (fileAdapter.getContext().getPackageName().endsWith("trial")) {
                new BannerItem(fileAdapter);
                new BannerItem(fileAdapter);
            }

            CaptureCommand captureCommand = captureRef.get();
            ListView listView = (ListView) ((Dialog)fileDialog).findViewById(R.id.filesView);
            listView.setAdapter(this.fileAdapter);
            listView.setOnItemClickListener(this);

            ((DeviceController)captureCommand.controller).sendCommand(captureCommand);
        }

    }

    /**
     * Adds itself to the adapter on construction. It inflates its view once and returns that same
     * view on every later call, ignoring previousView, so the banner ad is shown in a single
     * holder.
     */
    private static class BannerItem implements ViewFactory {
        private View bannerView;

        BannerItem(ItemAdapter<ViewFactory> adapter) {
            adapter.add(this);
        }

        @Override
        public View createView(LayoutInflater inflater, int previousPosition, View previousView, ViewGroup parent) {

            if (bannerView == null) {
                bannerView = inflater.inflate(R.layout.list_item_banner_ad_view, parent, false);
                AdsManager.showBanner(bannerView.findViewById(R.id.listItemBannerAdHolder));
            }

            return bannerView;
        }

    }

    /**
     * Wraps one PhotoData and the adapter it will join; the only call to addToAdapter in this
     * class is from the main-looper handler.
     */
    private static class FileItem implements ViewFactory {
        private PhotoData data;
        private ItemAdapter<ViewFactory> fileAdapter;

        FileItem(PhotoData data, ItemAdapter<ViewFactory> adapter) {
            this.data = data;
            fileAdapter = adapter;
        }

        long getFileId() {
            return data.getFileId();
        }

        @Override
        public View createView(LayoutInflater inflater, int previousPosition, View previousView, ViewGroup parent) {
            View currentView = previousView;

            // A recycled view with no fileThumb child, such as a banner row, is not reused; a
            // fresh file row is inflated.
            if ((currentView == null) || (currentView.findViewById(R.id.fileThumb) == null))
                currentView = inflater.inflate(R.layout.remote_file_view, parent, false);

            ImageView thumbnail = (ImageView)currentView.findViewById(R.id.fileThumb);
            thumbnail.setImageBitmap(data.getBitmap());

            TextView fileName = (TextView)currentView.findViewById(R.id.fileName);
            fileName.setText(data.getFileName());

            TextView fileDate = (TextView)currentView.findViewById(R.id.fileDate);
            fileDate.setText(data.getFileDate());

            return currentView;
        }

        String getFileName() {
            return data.getFileName();
        }

        void addToAdapter() {
            fileAdapter.add(this);
        }

    }

}

/*
 * Tests the remote camera's file list and downloads through the main activity. openFiles prepares
 * mounted storage, connects a camera, opens the list dialog from the tile and feeds three entry
 * packets. A tap on a row writes 9 plus the file id; download checks that request and builds the
 * receive service from the intent the activity started. It then connects the camera back to the
 * service's server socket and streams the length and data from a daemon thread. The Scanner shadow
 * reports every scanned path at once, so a save finishes without a media scanner.
 */
package com.drarorex.sensemobils.management.cams.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.ReceiveFileActivity;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.commands.maincommands.BluetoothReceiveFileCommand;
import com.drarorex.sensemobils.management.cams.trial.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

/** A remote camera's files listed from its tile, and downloaded. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = RemoteFilesTest.Scanner.class)
public class RemoteFilesTest extends RemoteCameraBase {

    /** As the platform's media scanner does, each scanned path is reported back. */
    @Implements(MediaScannerConnection.class)
    public static class Scanner {
        /**
         * Calls back synchronously, once per path, with a file Uri. The context and types are not
         * used.
         */
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] types,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            for (String path : paths) {
                callback.onScanCompleted(path, Uri.fromFile(new File(path)));
            }
        }
    }

    /** A file-list entry: 8, a JPEG thumbnail padded to 4096 bytes, "id&name&path" padded to 88. */
    static byte[] entry(String text) {
        // Worked size: 1 code byte + 4096 thumbnail bytes + 88 text bytes = 4185. Room that is not
        // filled stays zero, and those zeros are the padding.
        byte[] packet = new byte[1 + 4096 + 88];
        packet[0] = 8;
        byte[] thumb = jpeg(8, 6);
        System.arraycopy(thumb, 0, packet, 1, thumb.length);
        // The text starts at offset 4097, just after the thumbnail block. Its length is counted in
        // characters, so entries must be single-byte text, as these are.
        System.arraycopy(text.getBytes(), 0, packet, 4097, text.length());
        return packet;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Checks the request 9 + id, runs the service started for it and sends it the file. */
    void download(long id, String name, byte[] data) throws Exception {
        // The request is 9 bytes long: the code 9, then the id as an 8-byte long, which ByteBuffer
        // reads big-endian by default.
        byte[] request = written(9);
        assertEquals(9, request[0]);
        assertEquals(id, ByteBuffer.wrap(request, 1, 8).getLong());
        // The activity only issues the start intent. The test builds the service from it so it can
        // reach the service's server socket.
        Intent start = shadowOf(activity).getNextStartedService();
        assertEquals(name, start.getStringExtra("file_name"));
        ServiceController<BluetoothReceiveFileCommand> service = Robolectric
                .buildService(BluetoothReceiveFileCommand.class, start).create().startCommand(0, 1);
        // serverSocket is private, so it is read by reflection. It is non-null only once the
        // service has begun listening, so the test polls for it.
        Field server = BluetoothReceiveFileCommand.class.getDeclaredField("serverSocket");
        server.setAccessible(true);
        until(() -> field(server, service.get()) != null); // listening as "GetSenseFile"
        // The camera connects back and sends a 10-byte length padded with NULs, then the file.
        BluetoothSocket link = shadowOf((BluetoothServerSocket) field(server, service.get()))
                .deviceConnected(device);
        // The camera side writes on its own thread, so the test thread stays free to drive the
        // looper while the service reads. A failure is rethrown there as an AssertionError, and
        // the daemon flag keeps that thread from holding the JVM open.
        Thread camera = new Thread(() -> {
            try {
                // For 9000 bytes this sends the characters 9, 0, 0, 0 followed by six NULs.
                feed(link, Arrays.copyOf(String.valueOf(data.length).getBytes(), 10));
                feed(link, data);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        camera.setDaemon(true);
        camera.start();
        // The expected path places a .jpeg name under Pictures and anything else under Movies,
        // inside a folder named after the app.
        File folder = Environment.getExternalStoragePublicDirectory(name.endsWith(".jpeg")
                ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_MOVIES);
        File saved = new File(folder, activity.getString(R.string.app_name) + "/" + name);
        until(() -> ("File saved to " + saved + ".").equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(data, Files.readAllBytes(saved.toPath()));
        // A finished download leaves the notification without the ongoing flag.
        assertEquals(0, notification().flags & Notification.FLAG_ONGOING_EVENT); // done
        service.destroy();
    }

    /**
     * Wraps the checked reflection exception so the lookup can run inside the until lambda.
     */
    static Object field(Field field, Object owner) {
        try {
            return field.get(owner);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the camera's file list from its tile; the camera answers with three entries. */
    ListView openFiles() throws Exception {
        // A phone's shared storage: mounted, with space, Pictures and Movies present.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers 1000 blocks on the root path, all free and available, so the storage-space
        // check passes.
        ShadowStatFs.registerStats("/", 1000, 1000, 1000);
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).mkdirs();
        start();
        addCamera();
        // Before linkUp the tile's save-files button opens no list, so the latest dialog has no
        // files view.
        tile(R.id.saveFiles).performClick(); // not connected yet: nothing opens
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.filesView));
        linkUp();
        tile(R.id.saveFiles).performClick();
        idle();
        ListView files = ShadowDialog.getLatestDialog().findViewById(R.id.filesView);
        // Opening the list writes the single byte 8, the same code that heads each entry packet
        // the camera returns.
        assertArrayEquals(new byte[] {8}, written(1));
        feed(entry("41&CPIC_1.jpeg&/DCIM/CPIC_1.jpeg"));
        feed(entry("x&bad.jpeg&/DCIM/bad.jpeg")); // no numeric id: dropped
        feed(entry("42&CVID_2.mp4&/Movies/CVID_2.mp4"));
        until(() -> files.getAdapter().getCount() == 4); // two banner rows (trial), then files
        return files;
    }

    static byte[] picture() {
        byte[] picture = new byte[9000]; // over two 4096-byte blocks; kept byte for byte
        // The fixed seed gives the same bytes on every run.
        new Random(1).nextBytes(picture);
        return picture;
    }

    @Test
    public void theListShowsEachEntryWithThumbnailNameAndPath() throws Exception {
        ListView files = openFiles();
        // Position 2 is the first file because two banner rows come first. Its fileDate view shows
        // the path.
        View row = files.getAdapter().getView(2, null, files);
        assertEquals("CPIC_1.jpeg", text(row, R.id.fileName));
        assertEquals("/DCIM/CPIC_1.jpeg", text(row, R.id.fileDate));
        // The thumbnail was an 8x6 JPEG, so a width of 8 shows it was decoded as sent.
        assertEquals(8, bitmapOf((ImageView) row.findViewById(R.id.fileThumb)).getWidth());
        assertEquals("CVID_2.mp4", text(files.getAdapter().getView(3, null, files), R.id.fileName));
        // Dismissing the dialog must empty the adapter once the looper has run.
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        assertEquals(0, files.getAdapter().getCount());
    }

    @Test
    public void aTapAsksForStorageThenSavesThePicture() throws Exception {
        ListView files = openFiles();
        // With storage denied, the tap requests it with code 6. The download starts only once that
        // result grants the permission.
        deny(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(files).performItemClick(2);
        assertEquals(6, shadowOf(activity).getLastRequestedPermission().requestCode);
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(6,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
        download(41, "CPIC_1.jpeg", picture());
        // The service announces start, progress and finish as broadcasts whose actions are app
        // strings. All three must have been sent.
        List<String> actions = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()
                .stream().map(Intent::getAction).collect(Collectors.toList());
        for (int action : new int[] {R.string.action_get_file_started,
                R.string.action_get_file_progress, R.string.action_get_file_finished}) {
            assertTrue(actions.contains(activity.getString(action)));
        }
    }

    @Test
    public void theNotificationOpensTheProgressScreen() throws Exception {
        ListView files = openFiles();
        shadowOf(files).performItemClick(2);
        download(41, "CPIC_1.jpeg", picture());
        // The notification's content intent is replayed to build the progress screen, as a tap on
        // the notification would.
        Intent screen = shadowOf(notification().contentIntent).getSavedIntent();
        ReceiveFileActivity progress =
                Robolectric.buildActivity(ReceiveFileActivity.class, screen).setup().get();
        TextView rate = progress.findViewById(R.id.progressRate);
        assertEquals("100%", rate.getText().toString());
        // The screen stays open for the next file, a video shorter than the first file's divisor.
        shadowOf(files).performItemClick(3);
        download(42, "CVID_2.mp4", new byte[50]);
        // The same open screen reaches 100% again for the second download.
        assertEquals("100%", rate.getText().toString());
        // Cancel on the progress screen must stop the receive service.
        progress.findViewById(R.id.cancel).performClick();
        assertEquals(BluetoothReceiveFileCommand.class.getName(),
                shadowOf(progress).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void anEmptyFileShowsDoneOnTheOpenAndTheReopenedScreen() throws Exception {
        ListView files = openFiles();
        // Here the progress screen is open before the download starts, so it must catch the finish
        // while it is live.
        ReceiveFileActivity progress = Robolectric.buildActivity(ReceiveFileActivity.class).setup().get();
        shadowOf(files).performItemClick(3);
        download(42, "CVID_2.mp4", new byte[0]); // an aborted recording: zero bytes
        // A zero-length file must still count as complete.
        assertEquals("100%", text(progress.getWindow().getDecorView(), R.id.progressRate));
        // A screen opened after the download shows the same finished state.
        progress = Robolectric.buildActivity(ReceiveFileActivity.class).setup().get();
        assertEquals("100%", text(progress.getWindow().getDecorView(), R.id.progressRate));
    }
}

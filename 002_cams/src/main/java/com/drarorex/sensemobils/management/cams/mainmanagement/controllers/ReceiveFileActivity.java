/*
 * Shows the progress of an incoming file as a bar, a percentage and a file name, updated from
 * progress broadcasts while the activity is resumed. The receiver is registered in onResume and
 * unregistered in onPause. onPause also writes the name, length and offset to a private file,
 * which onCreate reads back so the screen shows the last known state before any new broadcast
 * arrives.
 */
package com.drarorex.sensemobils.management.cams.mainmanagement.controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.commands.maincommands.BluetoothReceiveFileCommand;
import com.drarorex.sensemobils.management.cams.trial.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Displays the current progress of a file reception.
 *
 * <p>
 *
 * {@link ReceiveFileActivity} is simply a UI counterpart of a {@link
 * BluetoothReceiveFileCommand}.
 *
 */
public class ReceiveFileActivity extends android.support.v7.app.AppCompatActivity {
    /**
     * Divisor for the percentage, computed from the length of each record or broadcast.
     */
    private int scaleDivisor;
    private final BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extras read as 0, so length and offset are both 0. That takes the 100%
            // branch below and, because offset equals length, also marks the reception done.
            int length = intent.getIntExtra("length", 0);
            int offset = intent.getIntExtra("offset", 0);
            progressBar.setMax(length);
            progressBar.setProgress(offset);
            // Dividing offset and length by the divisor before multiplying by 100 keeps the
            // product within int range. For length 2000000000 the divisor is 100000, so offset
            // becomes at most 20000, and times 100 that gives 2000000.
            scaleDivisor = computeScaleDivisor(length);
            // All integer division. For length 12345 the divisor is 100, so offset 6000 gives 6000
            // / 100 * 100 / (12345 / 100) = 6000 / 123 = 48%. An empty file is done: 100%.
            String rate = (length == 0 ? 100 : offset / scaleDivisor * 100 / (length / scaleDivisor)) + "%";
            rateView.setText(rate);
            // Only an exact match counts as done, so the title changes only when a broadcast
            // reports offset equal to length.
            if (offset == length)
                titleView.setText(getString(R.string.bt_file_reception_done_title));
        }
    };
    private TextView titleView;
    private TextView fileView;
    private ProgressBar progressBar;
    private TextView rateView;

    // Scale divisor for the percentage computation: a power of ten with about half the digits
    // of the length.
    private int computeScaleDivisor(int length) {
        // Example: 12345 has 5 digits and 5 / 2 = 2, so the digits are "100" and the divisor is 100.
        // A one-digit length gives 0 digits and a divisor of 1.
        int zeroCount = ("" + length).toCharArray().length / 2;
        // The array holds a leading '1' followed by zeroCount zeros, so parseInt returns 10 to the
        // power zeroCount.
        char[] digits = new char[zeroCount + 1];
        digits[0] = '1';
        for (int i = 1; i < zeroCount + 1; i++)
            digits[i] = '0';
        return Integer.parseInt(new String(digits));
    }

    public static String getPrefsName() {
        return "file_reception_prefs";
    }

    private void restoreProgress() {
        // The record has the form "name&length&offset", as written by saveProgress. A missing
        // file, a short record or a non-numeric field throws, and the catch leaves the views as
        // laid out.
        try (FileInputStream fileInputStream = openFileInput(getPrefsName())) {
            if (fileInputStream.available() > 0) {
                byte[] bytes = new byte[fileInputStream.available()];
                fileInputStream.read(bytes);
                String record = new String(bytes);
                String[] fields = record.split("&");
                int length = Integer.parseInt(fields[1]);
                int offset = Integer.parseInt(fields[2]);
                if (length == offset)
                    titleView.setText(getString(R.string.bt_file_reception_done_title));
                fileView.setText(fields[0]);
                progressBar.setMax(length);
                progressBar.setProgress(offset);
                scaleDivisor = computeScaleDivisor(length);
                String rate = (length == 0 ? 100 : offset / scaleDivisor * 100 / (length / scaleDivisor)) + "%";
                rateView.setText(rate);
            }
        } catch (Exception e) {
            // Just ignore
        }
    }

    private void saveProgress() {
        // The old record is deleted first, then rewritten from the current views in the
        // three-field format that restoreProgress splits on '&'.
        new File(getFilesDir(), getPrefsName()).delete();
        try (FileOutputStream fileOutputStream = openFileOutput(getPrefsName(), MODE_PRIVATE)) {
            fileOutputStream.write(((String) fileView.getText()).getBytes());
            fileOutputStream.write('&');
            fileOutputStream.write(("" + progressBar.getMax()).getBytes());
            fileOutputStream.write('&');
            fileOutputStream.write(("" + progressBar.getProgress()).getBytes());
        } catch (Exception e) {
            // Just ignore
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receive_file);
        titleView = (TextView) findViewById(R.id.receiveFileTitle);
        fileView = (TextView) findViewById(R.id.file);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        rateView = (TextView) findViewById(R.id.progressRate);
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cancel button only stops the receiving service; the activity itself stays
                // open.
                stopService(new Intent(v.getContext(), BluetoothReceiveFileCommand.class));
            }
        });
        // Must run after the views are looked up, because restoreProgress writes into them.
        restoreProgress();
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveProgress();
        // Pairs with the registration in onResume, so progress broadcasts are received only while
        // the activity is resumed.
        unregisterReceiver(progressReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(getString(R.string.action_get_file_progress));
        registerReceiver(progressReceiver, filter);
    }
}

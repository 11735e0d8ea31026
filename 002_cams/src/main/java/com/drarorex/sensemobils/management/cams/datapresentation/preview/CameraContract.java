package com.drarorex.sensemobils.management.cams.datapresentation.preview;

import android.view.View;

import com.drarorex.sensemobils.management.cams.datapresentation.recording.ListenerHolder;
import com.drarorex.sensemobils.management.cams.datapresentation.views.PreviewSurface;
import com.drarorex.sensemobils.management.cams.mainmanagement.camerasettings.Resolution;

import java.io.File;

/**
 * Shared by the local and remote presenters, so views and commands can drive either one.
 * isRecording and stopRecording repeat StateContract unchanged.
 */
public interface CameraContract extends StateContract {

    PreviewSurface getView();

    void setMode(int flashMode);

    void setView(View view);

    void setResolution(Resolution resolution);

    void setOutputFile(File outputFile);

    void setBusy(boolean recording);

    ListenerHolder getControls();

    /**
     * Both implementations block here: the local one until the camera open is signalled, the
     * remote one until a reply or a timeout.
     */
    void dispatch(int message);

    @Override
    boolean isRecording();

    File getOutputFile();

    int getFlashMode();

    Resolution getResolution();

    Object getController();

    void startRecording();

    @Override
    void stopRecording();

    void performAction();
}

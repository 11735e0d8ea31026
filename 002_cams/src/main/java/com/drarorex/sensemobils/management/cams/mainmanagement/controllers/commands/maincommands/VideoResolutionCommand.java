/*
 * Applies a video resolution policy to all cameras, or to one camera, off the main thread, and
 * reports progress through toasts posted to the main looper. resolutionMode picks the policy.
 * Modes 0 and 1 are dispatched to the presenters as they are, while 2 and 3 first dispatch an
 * index, then compute one common resolution from the cameras' reported resolutions and set it on
 * each. dismiss runs the whole-list path on a new thread; applyToCameraAsync and
 * applyResolutionAsync run the single-camera and all-but-one paths on AsyncTasks, and one static
 * lock serialises these paths.
 */
package com.drarorex.sensemobils.management.cams.mainmanagement.controllers.commands.maincommands;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.drarorex.sensemobils.management.cams.datapresentation.preview.CameraContract;
import com.drarorex.sensemobils.management.cams.datapresentation.preview.RemoteCamContract;
import com.drarorex.sensemobils.management.cams.mainmanagement.camerasettings.DeviceInfo;
import com.drarorex.sensemobils.management.cams.mainmanagement.camerasettings.Resolution;
import com.drarorex.sensemobils.management.cams.mainmanagement.camerasettings.ResolutionImpl;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.Dismissable;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.MainActivity;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.MainController;
import com.drarorex.sensemobils.management.cams.trial.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class VideoResolutionCommand extends BaseCommand implements Dismissable, Runnable {

    /**
     * Static, so one lock orders resolution work across all instances and across callers of
     * acquireLock and releaseLock.
     */
    private static final Lock lock = new ReentrantLock();

    /**
     * Starts at 0. Values 0 to 3 are handled; any other mode does no work beyond the started toast
     * for the whole list.
     */
    private int resolutionMode = 0;
    /**
     * Common resolution from the last computation; it is null for modes 0 and 1, or when the
     * chosen resolution is default.
     */
    private Resolution selectedResolution;

    /**
     * Runs on the main looper so background paths can show toasts. What 0 warns about one device
     * by its DeviceInfo name, 1 reports completion and 2 reports the start.
     */
    private Handler messageHandler = new Handler(Looper.getMainLooper()){

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 0:
                    Toast.makeText(
                            activity,
                            activity.getString(R.string.set_vid_res_warning_message_1) + ((DeviceInfo)msg.obj).getName()
                                    + activity.getString(R.string.set_vid_res_warning_message_2),
                            Toast.LENGTH_LONG
                    ).show();
                    break;
                case 1:
                    String message = "";
                    // The field is read when the message is handled, so the toast shows the
                    // resolution current at that moment; with none, it falls back to the plain
                    // short completion toast.
                    if(selectedResolution != null){
                        message = activity.getString(R.string.set_vid_res_common_res_message_1) +
                                selectedResolution.getWidth() + activity.getString(R.string.by_dimen) +
                                selectedResolution.getHeight() + activity.getString(R.string.pixels_message_suffix);
                        Toast.makeText(
                                activity,
                                activity.getString(R.string.set_vid_res_completed) + message,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                    else {
                        Toast.makeText(
                                activity,
                                activity.getString(R.string.set_vid_res_completed),
                                Toast.LENGTH_SHORT
                        ).show();
                    }
                    break;
                case 2:
                    Toast.makeText(
                            activity,
                            R.string.set_vid_res_started,
                            Toast.LENGTH_SHORT
                    ).show();
                    break;
            }
        }
    };

    /**
     * Conditions come from the shared lock, so waiting or signalling on them needs that lock held,
     * for example through acquireLock.
     */
    public static Condition createCondition(){
        return lock.newCondition();
    }

    private static Resolution chooseResolution(List<Resolution> resolutions, int mode){
        Resolution result;
        // Mode 3 uses pickFallback; 2 and every other value use pickSmallest.
        switch (mode){
            default:
            case 2:
                result = ResolutionImpl.pickSmallest(resolutions);
                break;
            case 3:
                result = ResolutionImpl.pickFallback(resolutions);
                break;
        }
        return result;
    }

    private int modeToIndex(int mode){
        // Mode 2 maps to 0 and any other mode to 1, so mode 3 dispatches 1.
        return (mode == 2) ? 0 : 1;
    }

    public VideoResolutionCommand(MainActivity context){
        super(context);
    }

    private void applyToItems(int mode){
        Collection<MainController> items = activity.getCameras();
        for(MainController item : items){
            item.getPresenter().dispatch(mode);
        }
    }

    private void applyResolutionExcept(MainController which){
        lock.lock();
        try {
            // Does nothing unless the mode is 2 or 3. Otherwise it recomputes, applies the result
            // to every camera except which (compared by reference), then reports completion.
            if(resolutionMode == 2 || resolutionMode == 3){
                selectedResolution = computeResolution();
                Collection<MainController> items = activity.getCameras();
                for(MainController item : items){
                    if(item != which){
                        item.getPresenter().setResolution(selectedResolution);
                    }
                }
                messageHandler.sendEmptyMessage(1);
            }
        } finally {
            lock.unlock();
        }
    }

    private void applyCommonResolution(int mode){
        // Runs under the caller's lock. The index is dispatched to all presenters before their
        // resolutions are read.
        applyToItems(modeToIndex(mode));
        selectedResolution = computeResolution();
        Collection<MainController> items = activity.getCameras();
        for(MainController item : items){
            item.getPresenter().setResolution(selectedResolution);
        }
        messageHandler.sendEmptyMessage(1);
    }

    private void applyCurrentMode(CameraContract target){
        lock.lock();
        try {
            // A null target means every camera, and only that case shows the started toast.
            if(target == null){
                messageHandler.sendEmptyMessage(2);
            }
            switch (resolutionMode){
                case 0:
                case 1:
                    selectedResolution = null;
                    // For a single target, modes 0 and 1 only dispatch, with no completion toast.
                    if(target == null){
                        applyToItems(resolutionMode);
                        messageHandler.sendEmptyMessage(1);
                    }
                    else {
                        target.dispatch(resolutionMode);
                    }
                    break;
                case 2:
                case 3:
                    if(target == null){
                        applyCommonResolution(resolutionMode);
                    } else {
                        // A remote camera with refresh disabled triggers a full recomputation for
                        // all cameras; any other single camera just gets the stored
                        // selectedResolution.
                        if(target instanceof RemoteCamContract){
                            RemoteCamContract remote = (RemoteCamContract) target;
                            if(remote.isRefreshEnabled()){
                                target.setResolution(selectedResolution);
                            } else {
                                applyCommonResolution(resolutionMode);
                            }
                        } else {
                            target.setResolution(selectedResolution);
                        }
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e){
            // ignore.
        } finally {
            lock.unlock();
        }
    }

    /**
     * Collects every non-null camera resolution, and each null one posts a warning carrying that
     * camera's content. Example: three cameras with one null give one warning and a two-entry list
     * to chooseResolution.
     */
    private Resolution computeResolution(){
        List<Resolution> resolutions = new ArrayList<>();
        for(MainController item : activity.getCameras()){
            CameraContract contract = item.getPresenter();
            Resolution res = contract.getResolution();
            if(res == null){
                messageHandler.obtainMessage(0, item.getContent()).sendToTarget();
            }
            else {
                resolutions.add(res);
            }
        }
        Resolution result = chooseResolution(resolutions, resolutionMode);
        // A default choice is turned into null, which the presenters then receive as their
        // resolution.
        return (result.isDefault()) ? null : result;
    }

    public Resolution getResolution(){
        return selectedResolution;
    }

    public int getMode(){
        return resolutionMode;
    }

    public void setMode(int mode){
        resolutionMode = mode;
    }

    public void setResolution(ResolutionImpl resolution){
        selectedResolution = resolution;
    }

    public void applyToCameraAsync(CameraContract camera){
        new RecordTask().execute(camera);
    }

    public void applyResolutionAsync(MainController skipped){
        new ResolutionTask().execute(skipped);
    }

    @Override
    public void dismiss() {
        // Runs the whole-list path on a new thread so the caller never waits on the lock.
        new Thread(this).start();
    }

    @Override
    public void run() {
        applyCurrentMode(null);
    }

    /**
     * Static lock access for callers outside this class; each acquireLock needs a matching
     * releaseLock on the same thread.
     */
    public static void acquireLock(){
        lock.lock();
    }

    public static void releaseLock(){
        lock.unlock();
    }

    private class RecordTask extends AsyncTask<CameraContract, Object, Void> {

        @Override
        protected Void doInBackground(CameraContract... params) {
            // Applies the current mode to just this camera in the background.
            applyCurrentMode(params[0]);
            return null;
        }
    }

    private class ResolutionTask extends AsyncTask<MainController, Object, Void>{

        @Override
        protected Void doInBackground(MainController... params) {
            applyResolutionExcept(params[0]);
            return null;
        }
    }
}

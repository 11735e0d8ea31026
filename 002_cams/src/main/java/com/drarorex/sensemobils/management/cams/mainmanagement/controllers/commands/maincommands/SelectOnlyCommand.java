/*
 * Moves recording from the one camera currently recording to the given camera. It shows a toast
 * when the number of recording cameras is not exactly one, and it works both as a dismiss action
 * and as a click listener.
 */
package com.drarorex.sensemobils.management.cams.mainmanagement.controllers.commands.maincommands;

import android.view.View;
import android.widget.Toast;

import com.drarorex.sensemobils.management.cams.datapresentation.preview.CameraContract;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.Dismissable;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.MainActivity;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.MainController;
import com.drarorex.sensemobils.management.cams.trial.R;

import java.util.Collection;

public class SelectOnlyCommand extends BaseCommand implements View.OnClickListener, Dismissable {

    /**
     * Camera that should end up recording; it is compared with equals.
     */
    private CameraContract device;

    public SelectOnlyCommand(MainActivity context, CameraContract device){
        super(context);
        this.device = device;
    }

    private void selectOnlyThis(){
        int counter = 0;
        CameraContract recording = null;
        Collection<MainController> items = activity.getCameras();
        for(MainController item : items){
            CameraContract record = item.getPresenter();
            if(record.isRecording()){
                counter++;
                recording = record;
            }
        }
        // Example: if camera A alone records and B is the target, A stops and B starts. If B alone
        // records, nothing happens. With zero or two recording cameras, only the toast appears.
        if(counter == 1){
            if(!recording.equals(device)){
                recording.stopRecording();
                device.startRecording();
            }
        }
        else {
            Toast.makeText(activity, R.string.switch_record_message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void dismiss() {
        selectOnlyThis();
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }
}

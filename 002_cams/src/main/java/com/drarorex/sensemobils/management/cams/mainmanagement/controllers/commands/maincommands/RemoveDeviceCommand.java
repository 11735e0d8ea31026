/*
 * Asks the user to confirm removing one camera controller. On OK it releases the controller, takes
 * it out of the activity's camera set and shows an interstitial ad; on cancel nothing changes.
 */
package com.drarorex.sensemobils.management.cams.mainmanagement.controllers.commands.maincommands;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.AdsManager;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.Dismissable;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.MainActivity;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.MainController;
import com.drarorex.sensemobils.management.cams.trial.R;

public class RemoveDeviceCommand extends BaseCommand implements Dismissable {

    /**
     * The controller this command removes, fixed at construction.
     */
    private MainController item;

    public RemoveDeviceCommand(MainActivity context, MainController item){
        super(context);
        this.item = item;
    }

    private void removeDevice(){
        // The controller is released while it is still registered with the device manager.
        item.release();
        getActivity().removeDevice(item);
    }

    @Override
    public void dismiss(){
        // The dialog text is the removal description string followed directly by the device name
        // and a question mark, so any spacing must come from the string resource.
        AlertDialog confirmation = new AlertDialog.Builder(activity)
                .setTitle(R.string.remove_device_title)
                .setMessage(activity.getString(R.string.remove_device_desc)
                        + item.getContent().getName() + "?")
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    // Cancel has an empty handler; the dialog's own button handling closes it and
                    // the device stays.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeDevice();
                        // The ad is shown only after a confirmed removal, never on cancel.
                        AdsManager.showInterstitial(activity);
                    }
                }).create();
        confirmation.show();
    }
}

/*
 * Builds and shows the app's overlay dialogs. Static methods make one-off dialogs:
 * createNoticeDialog fills the notice layout from an array of string resource ids and is reused by
 * the locked-feature and exit dialogs, while the help, message and auto-link dialogs go through
 * DialogFactory's builder and call AdsManager.showInterstitial both from their return button and
 * on dismiss. Instance methods keep the current notice and choice dialogs in two fields so
 * dismissDialogs can close them later. showTrialNoticeDialog and showBluetoothUnsupportedDialog
 * share the noticeDialog field, and showChoiceDialog overwrites choiceDialog on each call. The
 * phone permission rationale is cancelled by a main-looper Handler after five seconds.
 */
package com.drarorex.sensemobils.management.cams.mainmanagement.controllers.overlays;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.AdsManager;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.MainActivity;
import com.drarorex.sensemobils.management.cams.trial.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Commonly used overlay Dialogs.
 *
 */
public class Dialogs
{
    /**
     * Latest dialogs made by the instance methods, held so dismissDialogs can reach them.
     * noticeDialog is set back to null only by the Bluetooth notice's exit and dismiss listeners;
     * the trial notice leaves it set. The static createNoticeDialog uses a local of the same name
     * and never touches this field.
     */
    private Dialog noticeDialog, choiceDialog;

    /**
     * @param contentValues Must contain a title and a message. A second message is optional
     * @param actionListener Optional. If provided adds an action button to the dialog
     * @param finishListener Optional. Custom behavior when the dialog is about to be dismissed
     * @return the dialog with the requested content and listeners
     */
    public static Dialog createNoticeDialog(Context context, int [] contentValues, DialogButtonClickListener actionListener, DialogInterface.OnDismissListener finishListener)
    {
        Dialog noticeDialog = new Dialog(context);
        noticeDialog.setContentView(R.layout.notice_content_dialog_view);
        DialogFactory.removeDefaultTitle(noticeDialog);

        // contentValues[0] is the title and contentValues[1] the message, so an array shorter than
        // two ids throws ArrayIndexOutOfBoundsException here or just below.
        TextView textView = (TextView) noticeDialog.findViewById(R.id.dialogTitle);
        textView.setText(contentValues[0]);
        textView.setVisibility(View.VISIBLE);

        textView = (TextView) noticeDialog.findViewById(R.id.dialogMessage);
        textView.setText(contentValues[1]);

        // The second message is shown only for an array of exactly three ids: length 3 gives 3 - 1
        // == 2. With length 2, or with 4 or more, it stays hidden and any extra ids are ignored.
        if (contentValues.length - 1 == 2)
        {
            textView = (TextView) noticeDialog.findViewById(R.id.dialogSecondMessage);
            textView.setVisibility(View.VISIBLE);
            textView.setText(contentValues[2]);
        }

        // The action button stays hidden unless a listener is given; its click handler is whatever
        // withDialog returns for this dialog.
        if (actionListener != null)
        {
            Button dialogAction = (Button) noticeDialog.findViewById(R.id.dialogAction);
            dialogAction.setVisibility(View.VISIBLE);
            dialogAction.setOnClickListener(actionListener.withDialog(noticeDialog));
        }
        // The exit button is wired on every call, with a new plain DialogButtonClickListener bound
        // to this dialog through withDialog.
        noticeDialog.findViewById(R.id.dialogExit).setOnClickListener(new DialogButtonClickListener().withDialog(noticeDialog));
        
        // With a null finishListener no dismiss listener is set at all.
        if (finishListener != null)
        {
            noticeDialog.setOnDismissListener(finishListener);
        }
        
        // Returned unshown, so each caller must call show() itself.
        return noticeDialog;
    }

    /**
     * Display the dialog with the help text in it
     */
    public static void showHelpDialog(final Activity activity)
    {
        // The dialog is built before the list data so that the onShow listener below can capture
        // it and look up the list view inside its body. The return button and the dismiss listener
        // each call showInterstitial.
        final Dialog helpDialog =
                DialogFactory.createDialogWithTitle(activity, R.string.action_help)
                        .setBodyView(LayoutInflater.from(activity).inflate(R.layout.help_view, null))
                        .setNegativeButton2(R.string.return_desc, new DialogButtonClickListener()
                        {

                            @Override
                            public void onButtonClick(DialogInterface dialog, int which)
                            {
                                AdsManager.showInterstitial(activity);
                            }
                        })
                        .setDismissListener(new DialogCloseListener()
                        {
                            @Override
                            public void onDialogClosed(DialogInterface dialog)
                            {
                                AdsManager.showInterstitial(activity);
                            }
                        })
                        .build();

        // Seven sections, each a one-entry map from groupKey to a section title string; the
        // adapter reads the value under groupKey into android.R.id.text1.
        List<Map<String, String>> groups = new ArrayList<Map<String, String>>();
        Map<String, String> group1 = new ArrayMap<String, String>();
        Map<String, String> group2 = new ArrayMap<String, String>();
        Map<String, String> group3 = new ArrayMap<String, String>();
        Map<String, String> group4 = new ArrayMap<String, String>();
        Map<String, String> group5 = new ArrayMap<String, String>();
        Map<String, String> group6 = new ArrayMap<String, String>();
        Map<String, String> group7 = new ArrayMap<String, String>();

        String groupKey = activity.getString(R.string.help_group_key);

        group1.put(groupKey, activity.getString(R.string.help_requirements_title));
        group2.put(groupKey, activity.getString(R.string.help_buttons_title));
        group3.put(groupKey, activity.getString(R.string.help_setup_bt_cameras_title));
        group4.put(groupKey, activity.getString(R.string.help_features_cameras_title));
        group5.put(groupKey, activity.getString(R.string.help_bt_files_transfer_title));
        group6.put(groupKey, activity.getString(R.string.help_tested_models_title));
        group7.put(groupKey, activity.getString(R.string.help_advanced_title));

        groups.add(group1);
        groups.add(group2);
        groups.add(group3);
        groups.add(group4);
        groups.add(group5);
        groups.add(group6);
        groups.add(group7);

        List<List<Map<String, String>>> childGroups = new ArrayList<List<Map<String, String>>>();

        List<Map<String, String>> childList1 = new ArrayList<Map<String, String>>();
        List<Map<String, String>> childList2 = new ArrayList<Map<String, String>>();
        List<Map<String, String>> childList3 = new ArrayList<Map<String, String>>();
        List<Map<String, String>> childList4 = new ArrayList<Map<String, String>>();
        List<Map<String, String>> childList5 = new ArrayList<Map<String, String>>();
        List<Map<String, String>> childList6 = new ArrayList<Map<String, String>>();
        List<Map<String, String>> childList7 = new ArrayList<Map<String, String>>();

        Map<String, String> child1 = new ArrayMap<String, String>();
        Map<String, String> child2 = new ArrayMap<String, String>();
        Map<String, String> child3 = new ArrayMap<String, String>();
        Map<String, String> child4 = new ArrayMap<String, String>();
        Map<String, String> child5 = new ArrayMap<String, String>();
        Map<String, String> child6 = new ArrayMap<String, String>();
        Map<String, String> child7 = new ArrayMap<String, String>();

        // child2 gets no entry below, so the buttons section's child has no text under childKey,
        // while the adapter is also handed a second child layout, help_buttons_item_view.
        String childKey = activity.getString(R.string.help_child_key);

        child1.put(childKey, activity.getString(R.string.help_requirements));
        child3.put(childKey, activity.getString(R.string.help_setup_bt_cameras));
        child4.put(childKey, activity.getString(R.string.help_features_cameras));
        child5.put(childKey, activity.getString(R.string.help_bt_files_transfer));
        child6.put(childKey, activity.getString(R.string.help_tested_models));
        child7.put(childKey, activity.getString(R.string.help_advanced));

        // Each section has exactly one child, and a child list's index in childGroups must match
        // its section's index in groups, so these two add sequences must stay in the same order.
        childList1.add(child1);
        childList2.add(child2);
        childList3.add(child3);
        childList4.add(child4);
        childList5.add(child5);
        childList6.add(child6);
        childList7.add(child7);

        childGroups.add(childList1);
        childGroups.add(childList2);
        childGroups.add(childList3);
        childGroups.add(childList4);
        childGroups.add(childList5);
        childGroups.add(childList6);
        childGroups.add(childList7);

        // Group rows use the platform simple_expandable_list_item_1 layout with the title put into
        // text1; child rows take the text under childKey into R.id.helpText, with two child layout
        // ids supplied.
        final ExpandableListAdapter helpAdapter = new ExpandableListAdapter(activity,
                groups,
                android.R.layout.simple_expandable_list_item_1,
                new String[]{groupKey},
                new int[]{android.R.id.text1},
                childGroups,
                new int[]{R.layout.help_content_item_view, R.layout.help_buttons_item_view},
                new String[]{childKey},
                new int[]{R.id.helpText});

        // The list view is looked up and given the adapter in onShow, that is, after the dialog's
        // window is showing and each time it is shown again.
        helpDialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                ExpandableListView liveHelpList = (ExpandableListView) helpDialog.findViewById(R.id.helpListView);
                liveHelpList.setAdapter(helpAdapter);
            }
        });

        helpDialog.show();
    }

    /**
     * Title and message both come from resource ids; the only button is the return button, and the
     * interstitial runs on its click and again from the dismiss listener.
     */
    public static void showMessageDialog(final Context context, int titleId, int messageId)
    {
        DialogFactory.createDialogWithTitle(context, titleId)
                .setMessageRes(messageId)
                .setNegativeButton2(R.string.return_desc, new DialogButtonClickListener()
                {
                    @Override
                    public void onButtonClick(DialogInterface dialog, int which)
                    {
                        AdsManager.showInterstitial(context);
                    }
                })
                .setDismissListener(new DialogCloseListener()
                {
                    @Override
                    public void onDialogClosed(DialogInterface dialog)
                    {
                        AdsManager.showInterstitial(context);
                    }
                })
                .build()
                .show();
    }

    /**
     * Same flow as showMessageDialog, except the message is a runtime string placed into
     * autoLinkText inside the inflated auto_link_view body.
     */
    public static void showAutoLinkDialog(final Context context, int titleId, String message)
    {
        DialogFactory.createDialogWithTitle(context, titleId)
                .inflateBody(R.layout.auto_link_view, R.id.autoLinkText, message)
                .setNegativeButton2(R.string.return_desc, new DialogButtonClickListener()
                {
                    @Override
                    public void onButtonClick(DialogInterface dialog, int which)
                    {
                        AdsManager.showInterstitial(context);
                    }
                })
                .setDismissListener(new DialogCloseListener()
                {
                    @Override
                    public void onDialogClosed(DialogInterface dialog)
                    {
                        AdsManager.showInterstitial(context);
                    }
                })
                .build()
                .show();
    }

    /**
     * Only for purchased features: Resolution settings and no ads.
     */
    public static void showLockedFeatureDialog(Context context,
                                               DialogButtonClickListener purchaseClickListener)
    {
        // nextInt(2) returns 0 or 1: 1 picks the no-ads texts, 0 the resolution-settings texts.
        // Both arrays hold three ids, so createNoticeDialog also shows the purchase rationale as
        // the second message.
        Random random = new Random();
        int [] text = random.nextInt(2) == 1 ? new int [] {R.string.action_no_ads, R.string.no_ads_locked_message, R.string.ads_purchase_app_rationale}
                                                     : new int [] {R.string.action_res_settings, R.string.res_settings_locked_message, R.string.ads_purchase_app_rationale};
        Dialog unavailableSettingsDialog = createNoticeDialog(context, text, purchaseClickListener, null);
        // Any exception from setCancelable or show is caught and ignored, and the caller carries
        // on with no dialog shown.
        try
        {
            unavailableSettingsDialog.setCancelable(true);
            unavailableSettingsDialog.show();
        }
        catch (Exception e)
        {}
    }

    /**
     * Shown in place of an interstitial that is not loaded yet. The action button runs
     * exitListener, the exit button only closes the dialog.
     */
    public static void showExitDialog(Context context, DialogButtonClickListener exitListener)
    {
        // Only two ids are passed, so the second message stays hidden. The dialog is not stored in
        // a field, so dismissDialogs cannot close it.
        createNoticeDialog(context, new int[] {R.string.exit_title, R.string.exit_message}, exitListener, null).show();
    }

    /**
     * Each held dialog that is non-null gets dismissed. The fields are not reset here; for the
     * Bluetooth notice, its own dismiss listener clears noticeDialog.
     */
    public void dismissDialogs()
    {
        if (noticeDialog != null)
        {
            noticeDialog.dismiss();
        }

        if (choiceDialog != null)
        {
            choiceDialog.dismiss();
        }
    }

    public void showBluetoothUnsupportedDialog(Context context)
    {
        // Nothing happens while noticeDialog is held, so repeat calls while a notice is open, or
        // while a finished trial notice is still referenced, show nothing.
        if (noticeDialog == null)
        {
            noticeDialog = new Dialog(context);
            // The text goes to the window title; the layout's own dialogTitle view is made visible
            // only when the window has no android.R.id.title view, and its text is not set here.
            noticeDialog.setTitle(R.string.bt_unsupported_title);
            noticeDialog.setContentView(R.layout.notice_content_dialog_view);

            if (noticeDialog.findViewById(android.R.id.title) == null)
            {
                noticeDialog.findViewById(R.id.dialogTitle).setVisibility(View.VISIBLE);
            }

            noticeDialog.findViewById(R.id.dialogExit).setOnClickListener(
                    new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // The field is cleared right after dismiss, so the dismiss listener
                            // below then sees a different value and leaves the field alone.
                            noticeDialog.dismiss();
                            noticeDialog = null;
                        }
                    });

            noticeDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    // Back or an outside touch reach only this listener, so the field is cleared
                    // here too; the check leaves alone a dialog that has replaced this one since.
                    if (noticeDialog == dialog)
                    {
                        noticeDialog = null;
                    }
                }
            });
            noticeDialog.show();
        }
    }

    public void showChoiceDialog(Context context, int [] contentValues, Object [] listeners)
    {
        // Each call replaces the field without dismissing an earlier choice dialog.
        // setCancelable(false) means back and outside touches do not close it, so only the two
        // buttons can.
        choiceDialog = new Dialog(context);
        choiceDialog.setCancelable(false);
        choiceDialog.setContentView(R.layout.choice_content_dialog_view);
        DialogFactory.removeDefaultTitle(choiceDialog);

        // contentValues needs four ids: title, message, positive label and negative label.
        // listeners[0] and listeners[1] must be DialogButtonClickListener instances for the
        // positive and negative buttons, or the casts throw ClassCastException.
        TextView textView = (TextView) choiceDialog.findViewById(R.id.dialogTitle);
        textView.setText(contentValues[0]);
        textView.setVisibility(View.VISIBLE);

        textView = (TextView) choiceDialog.findViewById(R.id.dialogMessage);
        textView.setText(contentValues[1]);

        Button button = (Button) choiceDialog.findViewById(R.id.dialogPositive);
        button.setText(contentValues[2]);
        button.setOnClickListener(((DialogButtonClickListener) listeners[0]).withDialog(choiceDialog));

        button = (Button) choiceDialog.findViewById(R.id.dialogNegative);
        button.setText(contentValues[3]);
        button.setOnClickListener(((DialogButtonClickListener) listeners[1]).withDialog(choiceDialog));

        choiceDialog.show();
    }

    public void showTrialNoticeDialog(final MainActivity activity, int titleId, int messageId, final View.OnClickListener listener)
    {
        try
        {
            // A notice still held in the field is dismissed before the field is replaced, so only
            // the new notice stays on screen.
            if (noticeDialog != null)
            {
                noticeDialog.dismiss();
            }

            noticeDialog = new Dialog(activity);
            noticeDialog.setContentView(R.layout.notice_content_dialog_view);
            DialogFactory.removeDefaultTitle(noticeDialog);

            TextView textView = (TextView) noticeDialog.findViewById(R.id.dialogTitle);
            textView.setText(titleId);
            textView.setVisibility(View.VISIBLE);

            textView = (TextView) noticeDialog.findViewById(R.id.dialogMessage);
            textView.setText(messageId);

            // The action button appears only for the trial-expired title; its click runs the
            // caller's listener first and then dismisses the notice.
            if (titleId == R.string.trial_expired_title)
            {
                Button dialogAction = (Button) noticeDialog.findViewById(R.id.dialogAction);
                dialogAction.setVisibility(View.VISIBLE);
                dialogAction.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        listener.onClick(v);
                        noticeDialog.dismiss();
                    }
                });
            }

            noticeDialog.findViewById(R.id.dialogExit).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    noticeDialog.dismiss();
                }
            });

            // Every way this notice closes, whether action, exit, back or an outside touch, runs
            // this listener and finishes the activity.
            noticeDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    activity.finish();
                }
            });
            noticeDialog.show();
        }
        catch (Exception e)
        {

        }
    }

    public void showPhonePermissionDialog(final MainActivity activity, DialogInterface.OnCancelListener closeListener)
    {
        // The rationale has no buttons, so it closes only by being cancelled: back, an outside
        // touch or the timer below, each of which reaches closeListener.
        final AlertDialog permissionDialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.phone_perm_rationale)
                .setMessage(R.string.phone_perms_rationale_desc)
                .setOnCancelListener(closeListener)
                .create();

        permissionDialog.show();

        // Cancel the rationale automatically after five seconds
        Handler handler = new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message message)
            {
                // cancel rather than dismiss is used so that the OnCancelListener, and with it
                // closeListener, also runs on the timeout.
                permissionDialog.cancel();
            }
        };
        // The delay is 5000 ms, which is five seconds. Since the Handler is bound to the main
        // looper, the cancel runs on the UI thread.
        handler.sendEmptyMessageDelayed(0, 5000L);
    }
}

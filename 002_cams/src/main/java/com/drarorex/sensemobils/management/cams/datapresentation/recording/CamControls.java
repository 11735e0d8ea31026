/*
 * Shows a pop-up group of record, sound and flash buttons over a camera frame when the anchor view
 * is tapped, and keeps each button's state while the group is closed. slotLayouts stores the
 * current layout for the main, sound and flash positions. The show methods either only update that
 * state or, when a group is open, swap the inflated button and bind its listener again. Each
 * button takes its listener from the list given to setListeners, at a fixed index per button. A
 * pulsing saving-video icon is also placed in the anchor's parent, and that parent's child events
 * decide whether the icon is animated or dropped.
 */
package com.drarorex.sensemobils.management.cams.datapresentation.recording;

import android.graphics.Color;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import com.drarorex.sensemobils.management.cams.trial.R;

public class CamControls implements ViewGroup.OnHierarchyChangeListener, ListenerHolder {
    private final int recordLayout = R.layout.record_button;
    private final int stopRecordLayout = R.layout.stop_record_button;
    private final int soundOnLayout = R.layout.sound_on_button;
    private final int soundOffLayout = R.layout.sound_off_button;
    private final int flashOnLayout = R.layout.flash_on_button;
    private final int flashOffLayout = R.layout.flash_off_button;
    private final int flashAutoLayout = R.layout.flash_auto_button;
    private final int savingVideoId = R.id.savingVideo;
    private final int savingVideoLayout = R.layout.saving_video_view;
    /**
     * idForLayout pairs each button layout with one of these ids, and the show methods find an
     * inflated button by that id.
     */
    private int camControlId = R.id.camControl;
    private int camViewFrameId = R.id.camViewFrame;
    private int recordId = R.id.record;
    private int stopRecordId = R.id.stopRecord;
    private int switchRecordId = R.id.switchRecord;
    private int expandId = R.id.expand;
    private int soundOnId = R.id.soundOn;
    private int soundOffId = R.id.soundOff;
    private int flashOnId = R.id.flashOn;
    private int flashOffId = R.id.flashOff;
    private int flashAutoId = R.id.flashAuto;
    private int controlLayout;
    /**
     * onClick opens controls only while this is true; the constructor sets it.
     */
    private boolean enabled;
    private boolean hidingSavingVideo;
    /**
     * Set to the group last found or inflated by onClick. It is not cleared when resetChildren
     * removes a group, so the show methods act on it whenever it is non-null.
     */
    private android.view.ViewGroup controlGroup;
    private android.view.View anchorView;
    /**
     * Indexed by mainSlot, soundSlot and flashSlot (0, 1, 2); the other seven entries stay 0.
     * onClick inflates these three entries, so a closed group reopens in the last stored state.
     */
    private int[] slotLayouts;
    /**
     * Order follows the table in bindButtons. The list must be set, and must hold every index a
     * bound button uses, before a group is opened or a button is swapped in, because get is called
     * on it at those points.
     */
    private java.util.List<android.view.View.OnClickListener> listeners;
    /**
     * The pivot is given in pixels from the view's left and top and is used for both axes, so
     * every scale centres on (64, 64), not on the view's centre.
     */
    private final float pivotSize = 64;
    private final long animationDuration = 160;
    /**
     * These are indices into listeners, not into slotLayouts. They are public and not final, so
     * changing them changes which listener the record and stop buttons receive.
     */
    public static int recordSlot = 0;
    public static int stopSlot = 1;
    /**
     * mainSlot, soundSlot and flashSlot index slotLayouts, while the sound and flash On/Off/Auto
     * slots index listeners. soundSlot and stopSlot are both 1, but they index different arrays.
     */
    private static int mainSlot = 0;
    private static int soundOnSlot = 4;
    private static int soundOffSlot = 5;
    private static int soundSlot = 1;
    private static int flashOffSlot = 6;
    private static int flashOnSlot = 7;
    private static int flashAutoSlot = 8;
    private static int flashSlot = 2;


    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public java.util.List<android.view.View.OnClickListener> getListeners() {
        return listeners;
    }

    @Override
    public void setListeners(java.util.List<android.view.View.OnClickListener> newListeners) {
        listeners = newListeners;
    }

    /**
     * Any layout other than the seven button layouts gives 0.
     */
    private int idForLayout(int layout) {
        switch(layout) {
            case R.layout.record_button:
                return recordId;
            case R.layout.stop_record_button:
                return stopRecordId;
            case R.layout.sound_on_button:
                return soundOnId;
            case R.layout.sound_off_button:
                return soundOffId;
            case R.layout.flash_on_button:
                return flashOnId;
            case R.layout.flash_off_button:
                return flashOffId;
            case R.layout.flash_auto_button:
                return flashAutoId;
            default:
                return 0;
        }
    }

    /**
     * Mode 1 gives the on button and 2 gives auto. Every other value, such as 0 or -1, gives the
     * off button.
     */
    private int flashLayoutFor(int flashMode) {
        switch(flashMode) {
            case 1:
                return flashOnLayout;
            case 2:
                return flashAutoLayout;
            default:
                return flashOffLayout;
        }
    }

    /**
     * Maps a button layout to its listener index, matching the table in bindButtons. Unknown
     * layouts fall back to recordSlot, index 0.
     */
    private int slotForLayout(int layout) {
        switch(layout) {
            case R.layout.record_button:
                return recordSlot;
            case R.layout.stop_record_button:
                return stopSlot;
            case R.layout.sound_on_button:
                return soundOnSlot;
            case R.layout.sound_off_button:
                return soundOffSlot;
            case R.layout.flash_on_button:
                return flashOnSlot;
            case R.layout.flash_off_button:
                return flashOffSlot;
            case R.layout.flash_auto_button:
                return flashAutoSlot;
            default:
                return recordSlot;
        }
    }

    /**
     * showStopRecord applies this red to the anchor's parent and showRecord removes it through
     * clearParentHighlight. The parent must be a ViewGroup or the cast throws.
     */
    private void highlightParent(android.view.View forView) {
        android.view.ViewGroup parent = (android.view.ViewGroup) forView.getParent();

        parent.setBackgroundColor(Color.RED);
    }

    private void clearParentHighlight(android.view.View forView) {
        android.view.ViewGroup parent = (android.view.ViewGroup) forView.getParent();

        parent.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Each non-null button gets the listener at its own array index, so buttons[5] gets
     * listeners.get(5). Null entries, for states that are not on screen, are skipped and never
     * read from the list.
     */
    private void bindListeners(android.view.View[] buttons) {
        for(int i = 0; i < buttons.length; i++) {
            if(buttons[i] != null) {
                buttons[i].setOnClickListener(listeners.get(i));
            }
        }
    }

    /**
     * Finds the three state-dependent buttons by the id of the layout stored for each position,
     * plus the fixed switch and expand buttons, then places each button at its listener index.
     * Example: with sound stored as soundOffLayout, the button with id soundOff goes to buttons[5]
     * and gets listeners.get(5). A button that is not found stays null.
     */
    private void bindButtons(android.view.View forParent) {
        android.widget.Button record = forParent.findViewById(idForLayout(slotLayouts[mainSlot]));
        android.widget.Button switcher = forParent.findViewById(switchRecordId);
        android.widget.Button expander = forParent.findViewById(expandId);
        android.widget.Button soundButton = forParent.findViewById(idForLayout(slotLayouts[soundSlot]));
        android.widget.Button flashButton = forParent.findViewById(idForLayout(slotLayouts[flashSlot]));

        /* [0] = recorder
         * [1] = stopRecord
         * [2] = switchRecord
         * [3] = expand
         * [4] = soundOn
         * [5] = soundOff
         * [6] = flashOff
         * [7] = flashOn
         * [8] = flashAuto
         */
        android.view.View[] buttons = new android.view.View[9];
        buttons[slotForLayout(slotLayouts[mainSlot])] = record;
        buttons[2] = switcher;
        buttons[3] = expander;
        buttons[slotForLayout(slotLayouts[soundSlot])] = soundButton;
        buttons[slotForLayout(slotLayouts[flashSlot])] = flashButton;

        bindListeners(buttons);
    }

    /**
     * Runs a single 160 ms scale on both axes; a null view, such as a frame with no open group, is
     * ignored.
     */
    private void animateScale(android.view.View view, float from, float to) {
        if(view == null) {
            return;
        }

        ScaleAnimation scale = new ScaleAnimation(
                from,
                to,
                from, /* fromY */
                to, /* toY */
                pivotSize, /* pivotX */
                pivotSize
        );
        scale.setDuration(animationDuration);
        view.startAnimation(scale);
    }

    private void resetChildren(android.view.ViewGroup parent) {
        android.view.View child;
        android.view.ViewGroup frame;
        android.view.View camControl;

        // Walks the children and stops at the first one without a camera frame. Open controls are
        // removed from each frame walked, so opening one frame closes the others.
        for(int i = 0, count = parent.getChildCount(); i < count; i++) {
            child = parent.getChildAt(i);

            if((frame = child.findViewById(camViewFrameId)) == null) {
                break;
            }

            camControl = frame.findViewById(camControlId);
            animateScale(camControl, 1, 0.9f);
            frame.removeView(camControl);
        }
    }

    /**
     * Sets this as the anchor's click listener, so tapping the anchor opens the controls. It also
     * becomes the hierarchy listener of the anchor's parent, replacing any listener set there
     * before, so saving-icon changes reach onChildViewAdded and onChildViewRemoved. The anchor
     * must already have a ViewGroup parent. Initial state is record, sound on, and the flash
     * button for flashMode.
     */
    public CamControls(android.view.View anchor, int flashMode) {
        this.controlLayout = R.layout.cam_control_view;
        this.enabled = true;
        anchor.setOnClickListener(this);
        this.anchorView = anchor;
        ((android.view.ViewGroup) anchor.getParent()).setOnHierarchyChangeListener(this);

        slotLayouts = new int[10];
        slotLayouts[mainSlot] = recordLayout;
        slotLayouts[soundSlot] = soundOnLayout;
        slotLayouts[flashSlot] = flashLayoutFor(flashMode);
    }

    /**
     * Marks recording by turning the anchor's parent red and making stop the main button. With a
     * group open, the record button is replaced by a freshly inflated stop button bound to
     * listeners.get(stopSlot). With no group open, the next onClick inflates the stop button.
     */
    public void showStopRecord() {
        if(controlGroup == null) {
            highlightParent(anchorView);
            slotLayouts[mainSlot] = stopRecordLayout;
        } else {
            android.widget.Button oldBtn = controlGroup.findViewById(recordId);
            android.view.LayoutInflater inflater = android.view.LayoutInflater.from(controlGroup.getContext());

            controlGroup.removeView(oldBtn);
            // With attachToRoot set to true, the new button is appended as the group's last child.
            inflater.inflate(stopRecordLayout, controlGroup, true);
            slotLayouts[mainSlot] = stopRecordLayout;
            controlGroup.findViewById(stopRecordId).setOnClickListener(listeners.get(stopSlot));
            highlightParent(anchorView);
        }
    }

    /**
     * Reverse of showStopRecord: removes the red highlight and restores the record button, bound
     * to listeners.get(recordSlot) when a group is open.
     */
    public void showRecord() {
        if(controlGroup == null) {
            clearParentHighlight(anchorView);
            slotLayouts[mainSlot] = recordLayout;
        } else {
            android.widget.Button oldBtn = controlGroup.findViewById(stopRecordId);
            android.view.LayoutInflater inflater = android.view.LayoutInflater.from(controlGroup.getContext());

            controlGroup.removeView(oldBtn);
            inflater.inflate(recordLayout, controlGroup, true);
            slotLayouts[mainSlot] = recordLayout;
            controlGroup.findViewById(recordId).setOnClickListener(listeners.get(recordSlot));
            clearParentHighlight(anchorView);
        }
    }

    /**
     * Replaces the sound-on button with sound-off and binds listener index 5 to it.
     */
    public void showSoundOff() {
        // With no controls open only the state is stored, so the next open inflates this button.
        if(controlGroup != null) {
            android.widget.Button soundOnButton = controlGroup.findViewById(soundOnId);
            android.view.LayoutInflater inflater = android.view.LayoutInflater.from(controlGroup.getContext());

            controlGroup.removeView(soundOnButton);
            inflater.inflate(soundOffLayout, controlGroup, true);
            slotLayouts[soundSlot] = soundOffLayout;
            controlGroup.findViewById(soundOffId).
                    setOnClickListener(listeners.get(soundOffSlot));
        } else {
            slotLayouts[soundSlot] = soundOffLayout;
        }
    }

    /**
     * Mirror of showSoundOff: the sound-on button gets listener index 4.
     */
    public void showSoundOn() {
        if(controlGroup != null) {
            android.widget.Button soundOffButton = controlGroup.findViewById(soundOffId);
            android.view.LayoutInflater inflater = android.view.LayoutInflater.from(controlGroup.getContext());

            controlGroup.removeView(soundOffButton);
            inflater.inflate(soundOnLayout, controlGroup, true);
            slotLayouts[soundSlot] = soundOnLayout;
            controlGroup.findViewById(soundOnId).
                    setOnClickListener(listeners.get(soundOnSlot));
        } else {
            slotLayouts[soundSlot] = soundOnLayout;
        }
    }

    /**
     * With a group open, the button taken out is the flash-on one, so the open group steps on →
     * off → auto → on: this method replaces on, showFlashAuto replaces off and showFlashOn
     * replaces auto. Listener index 6 is bound here.
     */
    public void showFlashOff() {
        if(controlGroup == null) {
            slotLayouts[flashSlot] = flashOffLayout;
        } else {
            android.widget.Button flashOnButton = controlGroup.findViewById(flashOnId);
            android.view.LayoutInflater inflater = android.view.LayoutInflater.from(controlGroup.getContext());

            controlGroup.removeView(flashOnButton);
            inflater.inflate(flashOffLayout, controlGroup, true);
            slotLayouts[flashSlot] = flashOffLayout;
            controlGroup.findViewById(flashOffId).
                    setOnClickListener(listeners.get(flashOffSlot));
        }
    }

    /**
     * Replaces the auto button with flash-on and binds listener index 7.
     */
    public void showFlashOn() {
        if(controlGroup == null) {
            slotLayouts[flashSlot] = flashOnLayout;
        } else {
            android.widget.Button flashAutoButton = controlGroup.findViewById(flashAutoId);
            android.view.LayoutInflater inflater = android.view.LayoutInflater.from(controlGroup.getContext());

            controlGroup.removeView(flashAutoButton);
            inflater.inflate(flashOnLayout, controlGroup, true);
            slotLayouts[flashSlot] = flashOnLayout;
            controlGroup.findViewById(flashOnId).
                    setOnClickListener(listeners.get(flashOnSlot));
        }
    }

    /**
     * Replaces the off button with flash-auto and binds listener index 8.
     */
    public void showFlashAuto() {
        if(controlGroup == null) {
            slotLayouts[flashSlot] = flashAutoLayout;
        } else {
            android.widget.Button flashOffButton = controlGroup.findViewById(flashOffId);
            android.view.LayoutInflater inflater = android.view.LayoutInflater.from(controlGroup.getContext());

            controlGroup.removeView(flashOffButton);
            inflater.inflate(flashAutoLayout, controlGroup, true);
            slotLayouts[flashSlot] = flashAutoLayout;
            controlGroup.findViewById(flashAutoId).
                    setOnClickListener(listeners.get(flashAutoSlot));
        }
    }

    public void showSavingVideo() {
        // The icon lives in the anchor's parent. It is inflated when none is present or while
        // hidingSavingVideo is set; in the latter case onChildViewAdded removes it at once.
        android.view.ViewGroup container = (android.view.ViewGroup) anchorView.getParent();
        android.view.View savingVideoIcon = container.findViewById(savingVideoId);

        if(savingVideoIcon == null || hidingSavingVideo) {
            android.view.LayoutInflater inflater = android.view.LayoutInflater.
                    from(container.getContext());
            inflater.inflate(savingVideoLayout, container, true);
        }
    }

    public void hideSavingVideo() {
        android.view.ViewGroup container;
        android.view.View savingVideoIcon;

        // Set before removing an icon and cleared in onChildViewRemoved, so it stays set until the
        // saving icon leaves the container. While set, any saving icon added is removed
        // immediately. With no icon showing it stays clear.
        container = (android.view.ViewGroup) anchorView.getParent();
        savingVideoIcon = container.findViewById(savingVideoId);
        hidingSavingVideo = savingVideoIcon != null;
        container.removeView(savingVideoIcon);
    }

    /**
     * Fires for children added to the anchor's parent. A saving icon added while hidingSavingVideo
     * is set is removed at once; otherwise its savingIcon image starts pulsing.
     */
    @Override
    public void onChildViewAdded(android.view.View parent, android.view.View child) {
        if(child.getId() == savingVideoId) {
            if(hidingSavingVideo) {
                ((android.view.ViewGroup)parent).removeView(child);
            } else {
                android.widget.ImageView icon = child.findViewById(R.id.savingIcon);
                // The pivot sits at the drawable's centre in pixels, so a 48×48 drawable gives
                // (24, 24) and the icon pulses in place.
                int pivotX = icon.getDrawable().getIntrinsicWidth() / 2;
                int pivotY = icon.getDrawable().getIntrinsicHeight() / 2;
                icon.setAnimation(new ScaleAnimation(
                        0.7f,
                        1f,
                        0.7f,
                        1,
                        pivotX,
                        pivotY
                ));

                // Each pass takes 600 ms; REVERSE with INFINITE repeats grows 0.7→1, shrinks back,
                // and goes on repeating.
                icon.getAnimation().setRepeatCount(Animation.INFINITE);
                icon.getAnimation().setRepeatMode(Animation.REVERSE);
                icon.getAnimation().setDuration(600);
                icon.startAnimation(icon.getAnimation());
            }
        }
    }

    /**
     * Clearing the flag here lets a later showSavingVideo icon stay in place and animate.
     */
    @Override
    public void onChildViewRemoved(android.view.View parent, android.view.View child) {
        if(child.getId() == savingVideoId) {
            hidingSavingVideo = false;
        }
    }

    /**
     * Handles taps on the anchor. It first removes the control group from every frame
     * resetChildren walks under this frame's grandparent. Only if this frame had no group does it
     * inflate a new one with the stored button states and bind their listeners.
     */
    @Override
    public void onClick(android.view.View v) {
        if(this.isEnabled()) {
            android.view.ViewGroup parentFrame = (android.view.ViewGroup) v.getParent();
            android.view.LayoutInflater inflater = android.view.LayoutInflater.from(v.getContext());
            // The lookup happens before the reset, so if this frame already had a group, no group
            // is inflated on this tap.
            controlGroup = parentFrame.findViewById(camControlId);
            resetChildren(
                    (android.view.ViewGroup) parentFrame.getParent().getParent()
            );

            if(controlGroup == null) {
                /* Apply Inflated layout to the parentFrame of camControl */
                inflater.inflate(controlLayout, parentFrame, true);
                // With attachToRoot set to true, inflate returns parentFrame itself, so the new
                // group is taken as parentFrame's last child.
                controlGroup = (android.view.ViewGroup) parentFrame.
                        getChildAt(parentFrame.getChildCount() - 1);

                /* Inflate main button layout */
                inflater.inflate(slotLayouts[mainSlot], controlGroup, true);
                inflater.inflate(slotLayouts[soundSlot], controlGroup, true);
                inflater.inflate(slotLayouts[flashSlot], controlGroup, true);
                // This call must follow the three inflations, because bindButtons finds the
                // buttons by id inside the group.
                bindButtons(controlGroup);

                /* 0.95f means scale from 95% to 100% */
                this.animateScale(controlGroup, 0.95f, 1.0f);
            }
        }
    }
}

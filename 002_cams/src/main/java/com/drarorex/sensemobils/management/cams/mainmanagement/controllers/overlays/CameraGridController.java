/*
 * Builds the main screen's camera grid and command bar and keeps them in step with the grid
 * entries and the recording state. The constructor inflates the layout and installs the toolbar.
 * It backs a CustomGridView with an ItemAdapter over the items list, so entries added through the
 * adapter land in that same list, and reorderItems then puts the add-device entry and any trailing
 * ViewController run back at the end. The static camItems and camStates lists are read by adapter
 * position, so index i in each must match grid entry i. setCommandListeners must run before any
 * show*Button method, because those methods look up listeners 0 to 4 by index. Scroll callbacks
 * stop and start the scroll handler's updates.
 */
package com.drarorex.sensemobils.management.cams.mainmanagement.controllers.overlays;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.drarorex.sensemobils.management.cams.datapresentation.recording.ListenerHolder;
import com.drarorex.sensemobils.management.cams.datapresentation.recording.Selectable;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.MainActivity;
import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.ValueHolder;
import com.drarorex.sensemobils.management.cams.mainmanagement.views.AnimatedHideShowButton;
import com.drarorex.sensemobils.management.cams.mainmanagement.views.CustomGridView;
import com.drarorex.sensemobils.management.cams.trial.R;

import java.util.ArrayList;
import java.util.List;

public class CameraGridController implements AbsListView.OnScrollListener, ValueHolder {

    /**
     * Static, so both lists outlive any one controller. applyClickListeners treats index i as the
     * listener for adapter position i, and clearCamData empties both lists.
     */
    protected static List<ListenerHolder> camItems = new ArrayList<>();
    /**
     * Selection state for each grid position, parallel to camItems.
     */
    protected static List<Selectable> camStates = new ArrayList<>();

    private ItemAdapter<ViewFactory> adapter;
    private AddDeviceButtonController addDeviceButton;
    private CamViewController scrollHandler;
    private CustomGridView gridView;
    private Menu menu;
    private ViewGroup commandsGroup;
    private List<ViewFactory> items;
    private View overlay;
    private Animation scaleIn, scaleOut;
    private ActionBar actionBar;

    /**
     * The rec and stop button pairs are swapped in and out of commandsGroup, so a lookup by one of
     * these ids returns null for whichever button of a pair is not shown.
     */
    private int recAllId = R.id.recAll;
    private int recMultId = R.id.recMult;
    private int stopRecAllId = R.id.stopRecAll;
    private int stopRecMultId = R.id.stopRecMult;
    private int takePicMultId = R.id.takePicMult;
    /**
     * Duration in milliseconds, shared by both overlay scale animations.
     */
    private int animDuration = 160;
    /**
     * Set by setCommandListeners. Index 0 is rec all, 1 rec mult, 2 take picture, 3 stop rec all
     * and 4 stop rec mult, as the show*Button methods use them.
     */
    private List<View.OnClickListener>clickListeners;

    /**
     * Static flag, read and written only through isBusy and setBusy; this class never checks it
     * itself.
     */
    protected static boolean busy = false;

    /**
     * Order matters here: setContentView must come first so the toolbar, grid and command group
     * can be found, and the support action bar exists only after setSupportActionBar.
     */
    public CameraGridController(MainActivity activity) {
        activity.setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        activity.setSupportActionBar(toolbar);
        actionBar = activity.getSupportActionBar();
        initGrid(activity);
        getGridView().setOnScrollListener(this);
        setAddDeviceButton(new AddDeviceButtonController());
        commandsGroup = (ViewGroup) activity.findViewById(R.id.commandsGroup);
    }

    public interface BarsListener {
        void onEnterFullscreen();
        void onExitFullscreen();
    }

    /**
     * Lets one anonymous object serve as both the click handler and the shrink animation's
     * listener in toggleFullscreenOnClick.
     */
    private interface ClickAnimationListener extends View.OnClickListener, Animation.AnimationListener {}

    /**
     * Only RemoteDeviceItem entries have a remove button; other entries are passed over.
     */
    private void enableRemoveButtons() {
        for(ViewFactory camView: items) {
            if(camView instanceof RemoteDeviceItem) {
                ((RemoteDeviceItem) camView).enableRemoveButton();
            }
        }
    }

    /**
     * The cast holds only while commandsGroup sits in a RelativeLayout, which applyOrientation
     * relies on to place it by rules.
     */
    private RelativeLayout.LayoutParams getCommandsParams() {
        return (RelativeLayout.LayoutParams) commandsGroup.getLayoutParams();

    }


    private void initItems() {
        items = new ArrayList<>();
    }

    private List<ViewFactory> getItems() {
        return items;
    }

    public static boolean isBusy() {
        return busy;
    }

    public static void setBusy(boolean busy) {
        CameraGridController.busy = busy;
    }

    /**
     * Scans from the end. Entries that are not a ViewController are skipped until the first
     * controller is met, then controllers are collected until the next non-controller ends the
     * run. The result is in reverse list order: for [A, C1, C2] it is [C2, C1]. removeAll then
     * drops every entry equal to a collected one.
     */
    private List<ViewFactory> removeTrailingControllers() {
        List<ViewFactory> removedControllers = new ArrayList<>();
        ViewController controller = null;
        for(int i = items.size() - 1; i > -1; --i) {
            try {
                controller = (ViewController)items.get(i);
                removedControllers.add(controller);
            }
            catch(ClassCastException ce) {
                if(controller != null) {
                    // the trailing run of controllers has ended
                    break;
                }
            }
        }
        items.removeAll(removedControllers);
        return removedControllers;
    }

    /**
     * Only on platforms before API 15 are the grid's child views dropped; on newer ones this does
     * nothing.
     */
    private void resetGridLayout() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            gridView.removeAllViewsInLayout();
        }
    }

    /**
     * Moves the add-device controller to just before the trailing controllers. Example: [A, R, C1,
     * C2] becomes [A, R, addDeviceButton, C1, C2].
     */
    public void reorderItems() {
        // Taken out first, so it appears exactly once after it is added back below.
        if(getItems().contains(addDeviceButton)) {
            getItems().remove(addDeviceButton);
        }
        List<ViewFactory> controllers = removeTrailingControllers();
        // put the add-device button back at the end of the list
        getItems().add(addDeviceButton);
        // Iterating backwards undoes the reversed order from removeTrailingControllers, so the
        // controllers keep their original order.
        for(int i = controllers.size() - 1; i > -1; --i) {
            getItems().add(controllers.get(i));
        }
        // When the add-device entry reports a click, the grid scrolls once to that entry's new
        // position, and the flag is cleared so later reorders do not scroll again.
        if(addDeviceButton.isClicked()) {
            gridView.smoothScrollToPosition(getItems().indexOf(addDeviceButton));
            addDeviceButton.resetClicked();
        }
    }

    /**
     * The items list must exist before setupAdapter, which hands that same list to the adapter.
     */
    private void initGrid(Activity activity) {
        initItems();
        gridView = (CustomGridView) activity.findViewById(R.id.gridView);
        setupAdapter(activity);
    }

    public GridView getGridView() {
        return gridView;
    }

    public static List<Selectable> getCamStates() {
        return camStates;
    }

    public static List<ListenerHolder> getCamItems() {
        return camItems;
    }

    public ItemAdapter<ViewFactory> getAdapter() {
        return adapter;
    }

    /**
     * The add-device controller doubles as the click listener, and getValue exposes it through
     * ValueHolder.
     */
    public View.OnClickListener getClickListener() {
        return addDeviceButton;
    }

    @Override
    public Object getValue() {
        return getClickListener();
    }

    public void setupAdapter(Activity activity) {
        adapter = new ItemAdapter<>(activity,getItems());
        gridView.setAdapter(adapter);
    }

    public void setButtonListener(Activity activity, int id, View.OnClickListener clickListener) {
        findButton(activity, id).setOnClickListener(clickListener);
    }

    private Button findButton(Activity activity, int id) {
        return (Button) activity.findViewById(id);
    }

    /**
     * clickListeners needs at least three entries here, and five once the stop buttons are shown.
     * The list is kept for the buttons that are inflated later.
     */
    public void setCommandListeners(Activity activity, List<View.OnClickListener> clickListeners) {
        setButtonListener(activity, recAllId, clickListeners.get(0));
        setButtonListener(activity, recMultId, clickListeners.get(1));
        setButtonListener(activity, takePicMultId, clickListeners.get(2));
        this.clickListeners = clickListeners;
    }

    public void setMenu(Menu menu) {
        this.menu = menu;
    }

    public void setItemListener(View.OnClickListener clickListener) {
        throw new UnsupportedOperationException();
    }

    public void setOverlay(View overlay) {
        this.overlay = overlay;
    }

    /**
     * The animation is built only on the first call. Later calls reuse its from/to values and
     * ignore their own arguments. The pivot is the centre of the view it runs on, relative to its
     * own size, since a view just inflated is not laid out yet.
     */
    public void startScaleInAnimation(View overlay, float from, float to) {
        if(scaleIn == null) {
            scaleIn = new ScaleAnimation(from, to, from, to, Animation.RELATIVE_TO_SELF, .5F,
                    Animation.RELATIVE_TO_SELF, .5F);
            scaleIn.setDuration(animDuration);
        }
        overlay.startAnimation(scaleIn);

    }

    /**
     * Hides the action bar and sets the window fullscreen, then shows view as the way back.
     * Clicking it plays the button's shrink animation, and only when that animation ends is view
     * hidden, the bars restored and onExitFullscreen called. view must be an
     * AnimatedHideShowButton for the click's cast to hold.
     */
    public void toggleFullscreenOnClick(final Window window, final View view,
                                        final BarsListener barsListener) {
        actionBar.hide();
        resetGridLayout();
        if(barsListener != null) {
            barsListener.onEnterFullscreen();
        }
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        view.setOnClickListener(new ClickAnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
                showSystemBars(window);
                resetGridLayout();
                if(barsListener != null) {
                    barsListener.onExitFullscreen();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onClick(View v) {
                ((AnimatedHideShowButton) v).playShrink(this);
            }
        });
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Gives every child of commandsGroup an equal margin, in pixels, from dimenRes. The sum check
     * skips children that already have it: with an 8 px margin, a child is left alone when its
     * four margins add up to 32.
     */
    private void applyCommandMargins(Resources resources, int dimenRes) {
        int marginValue;
        View buttonView;
        int numButtons = commandsGroup.getChildCount();
        for(int i = 0; i < numButtons; ++i) {
            buttonView = commandsGroup.getChildAt(i);
            marginValue = resources.getDimensionPixelSize(dimenRes);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) buttonView.getLayoutParams();
            if(lp.leftMargin + lp.topMargin + lp.rightMargin +
                    lp.bottomMargin !=
                    marginValue * 4) {
                lp.setMargins(marginValue, marginValue, marginValue, marginValue);
            }
        }
    }

    private void showSystemBars(Window window) {
        actionBar.show();
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * In portrait the commands are centred at the bottom, the grid has two columns, the hide-bars
     * option is removed and the bars are shown. Otherwise the commands sit at the bottom right
     * (end), the grid has three columns and the hide-bars item is offered. menu stays null until
     * setMenu, so menu changes are skipped before then.
     */
    public void applyOrientation(MainActivity activity, int orientation) {
        RelativeLayout.LayoutParams lp = getCommandsParams();
        if(orientation == Configuration.ORIENTATION_PORTRAIT) {
            applyCommandMargins(activity.getResources(), R.dimen.command_margin_port);
            // Clearing leaves only ALIGN_PARENT_BOTTOM, so a rule set for the other orientation
            // does not linger.
            clearRulesExcept(lp, RelativeLayout.ALIGN_PARENT_BOTTOM);
            addRules(lp, RelativeLayout.CENTER_IN_PARENT);
            if(menu != null) {
                hideBarsButton(activity, menu);
            }
            gridView.setNumColumns(2);
        }
        else {
            applyCommandMargins(activity.getResources(), R.dimen.command_margin_land);
            clearRulesExcept(lp, RelativeLayout.ALIGN_PARENT_BOTTOM);
            addRules(lp, RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_END);
            if(menu != null) {
                showHideBarsItem(menu);
            }
            gridView.setNumColumns(3);
        }
    }

    /**
     * Besides hiding the button and the menu item, this also restores the action bar and clears
     * the fullscreen flag.
     */
    public void hideBarsButton(MainActivity activity, Menu menu) {
        View showBarsButton = activity.findViewById(R.id.showBarsButton);
        showBarsButton.setVisibility(View.GONE);
        menu.findItem(R.id.action_hide_bars).setVisible(false);
        showSystemBars(activity.getWindow());
    }

    public void setScrollHandler(CamViewController scrollHandler) {
        this.scrollHandler = scrollHandler;
    }

    @Override
    public void setValue(Object value) {
        this.setItemListener((View.OnClickListener) value);
    }

    public boolean inflateMenu(MenuInflater menuInflater, Menu menu) {
        menuInflater.inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * After 60 s, and then every 30 s, long-presses the share action while the
     * "wasAppShareClicked" preference is false. Once it turns true, or the activity is destroyed,
     * no further message is scheduled.
     */
    public void showShareHint(final Activity activity) {
        // Bound to the main looper, so the view checks and the long press run on the UI thread.
        final Handler hintHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if(!activity.isDestroyed() && !activity.getPreferences(Context.MODE_PRIVATE).getBoolean("wasAppShareClicked", false)) {
                    if(activity.findViewById(R.id.main).isShown()) {
                        View shareAppView = activity.findViewById(R.id.action_share_app);
                        if(shareAppView != null) {
                            // Haptic feedback is turned off only around the simulated long press,
                            // so the hint itself does not vibrate.
                            shareAppView.setHapticFeedbackEnabled(false);
                            shareAppView.performLongClick();
                            shareAppView.setHapticFeedbackEnabled(true);
                        }
                    }
                    // Rescheduling happens even when the main view is not shown, so the check
                    // repeats until the preference is set or the activity is destroyed.
                    sendEmptyMessageDelayed(0, 30000);
                }
            }

        };
        hintHandler.sendEmptyMessageDelayed(0, 60000);
    }

    public void showHideBarsItem(Menu menu) {
        menu.findItem(R.id.action_hide_bars).setVisible(true);
    }

    public void setAddDeviceClickListener(View.OnClickListener clickListener) {
        addDeviceButton.setClickListener(clickListener);
    }

    private void setAddDeviceButton(AddDeviceButtonController addDeviceButton) {
        this.addDeviceButton = addDeviceButton;

    }

    /**
     * getRules is indexed by verb, so index i is verb i, and setting it to 0 clears that rule.
     * Every verb except the one passed in is cleared.
     */
    private void clearRulesExcept(RelativeLayout.LayoutParams lp, int except) {
        int[] rules = lp.getRules();
        int numRules = rules.length;
        for(int i = 0; i < numRules; ++i) {
            if(except == i) {
                // do not remove this rule
                continue;
            }
            else {
                lp.addRule(i, 0);
            }
        }
    }

    /**
     * A rule is added only if its verb has a slot in the rules array and is not already set (0
     * means unset). Verbs the array has no slot for are skipped.
     */
    private void addRules(RelativeLayout.LayoutParams lp, int ... rules) {
        int numExistingRules;
        int[] existingRules = lp.getRules();
        numExistingRules = existingRules.length;
        for(int rule: rules) {
            if(rule > -1 && rule < numExistingRules && existingRules[rule] == 0) {
                lp.addRule(rule);
            }

        }
    }

    /**
     * Unlike the scale-in, the pivot is in absolute pixels, taken from the view's size at the
     * first call only. A view with zero size at that moment gets a pivot at its top-left corner,
     * and later calls reuse both the pivot and the from/to values.
     */
    public void startScaleOutAnimation(View overlay, float from, float to) {
        final int halfWidth = overlay.getWidth() / 2;
        final int halfHeight = overlay.getHeight() / 2;
        if(scaleOut == null) {
            scaleOut = new ScaleAnimation(from, to, from, to, halfWidth,
                    halfHeight);
            scaleOut.setDuration(animDuration);
        }
        overlay.startAnimation(scaleOut);
    }

    public boolean hasOverlay() {
        return overlay != null;
    }

    /**
     * The view is made invisible right after the shrink starts. Nothing happens if no overlay was
     * set.
     */
    public void hideOverlay() {
        if(hasOverlay()) {
            startScaleOutAnimation(overlay, 1, 0.9f);
            overlay.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Returns the overlay that was shown, or null when none has been set.
     */
    public View showOverlay() {
        View v = null;
        if(hasOverlay()) {
            overlay.setVisibility(View.VISIBLE);
            startScaleInAnimation(overlay, 0.95f, 1);
            v = overlay;
        }
        return v;
    }

    /**
     * Walks every adapter position: it clears any selection highlight, drops long-click and drag
     * listeners (API 11 and up) and installs camItems[i] as the camera view's click listener. Any
     * exception, such as an entry that is not a ViewLifecycle or an index beyond camStates or
     * camItems, is swallowed, and that position keeps whatever steps were already done.
     */
    public void applyClickListeners() {
        int count = adapter.getCount();
        for(int i = 0; i < count; ++i) {
            View view = null;
            try {
                ViewLifecycle item = (ViewLifecycle) adapter.getItem(i);
                view = item.getCustomView();
            Selectable selectable = camStates.get(i);
            if(selectable.isSelected()) {
                selectable.clearHighlight();
            }
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // remove long click listeners if any
                view.setOnLongClickListener(null);
                // remove drag listeners if any
                view.setOnDragListener(null);
            }
            view.setOnClickListener(camItems.get(i));
            } catch(Exception ex) {
            }

        }
    }

    public void clearCamData() {
        camStates.clear();
        camItems.clear();
    }

    /**
     * Adding at index 0 before removing the stop button pushes that button to index 1, so after
     * its removal the new button holds the first slot. If the record button is already there,
     * nothing happens.
     */
    public void showRecAllButton() {
        if(commandsGroup.findViewById(recAllId) == null) {
            View button = LayoutInflater.from(commandsGroup.getContext()).inflate(R.layout.record_all_button,
                    commandsGroup, false);
            button.setOnClickListener(clickListeners.get(0));
            commandsGroup.addView(button, 0);
            commandsGroup.removeView(commandsGroup.findViewById(stopRecAllId));
        }
    }

    /**
     * Mirror of showRecAllButton, using stop listener index 3.
     */
    public void showStopRecAllButton() {
        if(commandsGroup.findViewById(stopRecAllId) == null) {
            View button = LayoutInflater.from(commandsGroup.getContext()).inflate(R.layout.stop_rec_all_button,
                    commandsGroup, false);
            button.setOnClickListener(clickListeners.get(3));
            commandsGroup.addView(button, 0);
            commandsGroup.removeView(commandsGroup.findViewById(recAllId));

        }
    }

    /**
     * The same swap in the second slot: [all, stopMult, pic] becomes [all, recMult, stopMult,
     * pic], then [all, recMult, pic].
     */
    public void showRecMultButton() {
        if(commandsGroup.findViewById(recMultId) == null) {
            View button = LayoutInflater.from(commandsGroup.getContext()).inflate(R.layout.record_mult_button,
                    commandsGroup, false);
            button.setOnClickListener(clickListeners.get(1));
            commandsGroup.addView(button, 1);
            commandsGroup.removeView(commandsGroup.findViewById(stopRecMultId));
        }
    }

    /**
     * Mirror of showRecMultButton, using stop listener index 4.
     */
    public void showStopRecMultButton() {
        if(commandsGroup.findViewById(stopRecMultId) == null) {
            View button = LayoutInflater.from(commandsGroup.getContext()).inflate(R.layout.stop_rec_mult_button,
                    commandsGroup, false);
            button.setOnClickListener(clickListeners.get(4));
            commandsGroup.addView(button, 1);
            commandsGroup.removeView(commandsGroup.findViewById(recMultId));
        }
    }

    /**
     * Alpha 100 of 255 dims the background, and enableView restores 255. When the stop button is
     * showing instead, the lookup finds nothing and this is skipped.
     */
    public void disableRecAll() {
        View button = commandsGroup.findViewById(recAllId);
        if(button != null) {
            button.setEnabled(false);
            button.getBackground().setAlpha(100);
        }
    }

    public void enableRecAll() {
        View button = commandsGroup.findViewById(recAllId);
        if(button != null) {
            enableView(button);
        }
    }

    public void disableRecMult() {
        View button = commandsGroup.findViewById(recMultId);
        if(button != null) {
            button.setEnabled(false);
            button.getBackground().setAlpha(100);
        }
    }

    public void enableRecMult() {
        View button = commandsGroup.findViewById(recMultId);
        if(button != null) {
            enableView(button);
        }
    }

    private void enableView(View view) {
        view.setEnabled(true);
        view.getBackground().setAlpha(255);

    }

    /**
     * Each call stops the scroll handler's updates, if a handler is set.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if(scrollHandler != null) {
            scrollHandler.stopUpdates();
        }
    }

    /**
     * requestLayout runs on every state change. Before API 14 the scroll test is not available, so
     * canScroll stays true. Updates start only when a finger begins scrolling and the grid can
     * scroll in either direction.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        view.requestLayout();
        boolean canScroll = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            canScroll = view.canScrollVertically(1) || view.canScrollVertically(-1);
        }
        if(scrollHandler != null && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL
                && canScroll) {
            scrollHandler.startUpdates();
        }

    }

    /**
     * Requires the take-picture button to be in commandsGroup.
     */
    public void disableTakePic() {
        View button = commandsGroup.findViewById(takePicMultId);
        button.setEnabled(false);
        button.getBackground().setAlpha(100);
    }

    public void enableTakePic() {
        View button = commandsGroup.findViewById(takePicMultId);
        if(button != null) {
            enableView(button);
        }
    }

    /**
     * Same dimming scheme as the command buttons, applied through the add-device controller.
     */
    public void disableAddDeviceButton() {
        addDeviceButton.setButtonEnabled(false);
        addDeviceButton.setBackgroundAlpha(100);
    }

    public void enableAddDeviceButton() {
        addDeviceButton.setButtonEnabled(true);
        addDeviceButton.setBackgroundAlpha(255);
    }

    /**
     * Re-enables the add-device button, all remove buttons and the three command buttons.
     */
    public void resetCommands() {
        enableAddDeviceButton();
        enableRemoveButtons();
        enableTakePic();
        enableRecAll();
        enableRecMult();
    }

    public boolean isStopRecMultHidden() {
        return commandsGroup.findViewById(stopRecMultId) == null;
    }

    /**
     * Unlike resetCommands, this touches only the three command buttons, and only those that are
     * present and disabled.
     */
    public void enableCommandButtons() {
        restoreViewIfDisabled(commandsGroup.findViewById(recAllId));
        restoreViewIfDisabled(commandsGroup.findViewById(recMultId));
        restoreViewIfDisabled(commandsGroup.findViewById(takePicMultId));
    }

    private void restoreViewIfDisabled(View view) {
        if(view != null && !view.isEnabled()) {
            enableView(view);
        }
    }

}

/*
 * Lets camera items be selected with a tap, or by dragging across them after a long press. A tap
 * toggles one item. A long press starts a system drag, and each item's drag listener selects that
 * item when the drag enters its view. A static list shared by all instances records the order in
 * which the current drag entered items, so moving back over an earlier item deselects every item
 * after it. A selected item shows a translucent overlay and a blue background on its view's
 * parent.
 */
package com.drarorex.sensemobils.management.cams.datapresentation.recording;

import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.view.ViewGroup;

public class DragSelector implements android.view.View.OnClickListener,
                                         android.view.View.OnLongClickListener, Selectable {
    private boolean selected;
    /**
     * Shared by all instances. It is emptied when a drag ends, but the items keep their selection.
     */
    private static java.util.List<DragSelector> selectedItems = new java.util.ArrayList<>();

    private static class DragListener implements android.view.View.OnDragListener {
        /**
         * Weak reference, so the listener stored on the view does not by itself keep its selector
         * reachable.
         */
        private java.lang.ref.WeakReference<DragSelector> owner;

        private DragListener(DragSelector owner) {
            this.owner = new java.lang.ref.WeakReference<>(owner);
        }

        @Override
        public boolean onDrag(android.view.View v, android.view.DragEvent e) {
            boolean processed = false;
            DragSelector selector;
            int selectedIndex;
            DragSelector selected;

            switch(e.getAction()) {
                case android.view.DragEvent.ACTION_DRAG_ENDED:
                    if (!selectedItems.isEmpty()) {
                        selectedItems.clear();
                    }
                    processed = true;
                    break;
                // Returning true for ACTION_DRAG_STARTED makes the view receive the later events
                // of the same drag, including ENTERED.
                case android.view.DragEvent.ACTION_DRAG_STARTED:
                case android.view.DragEvent.ACTION_DRAG_LOCATION:
                case android.view.DragEvent.ACTION_DROP:
                case android.view.DragEvent.ACTION_DRAG_EXITED:
                    processed = true;
                    break;
                case android.view.DragEvent.ACTION_DRAG_ENTERED:
                    selector = owner.get();
                    selectedIndex = selectedItems.indexOf(selector);

                    // Re-entering an item already on the path undoes every item after it. Example:
                    // with path [A, B, C], re-entering A toggles off and removes C and then B,
                    // leaving [A]. A new item is toggled and appended, so an item already selected
                    // by a tap becomes deselected.
                    if(selectedIndex > -1) {
                        for (int i = selectedItems.size() - 1; i > selectedIndex; i--) {
                            selected = selectedItems.get(i);
                            selected.toggleSelection();
                            selectedItems.remove(selected);
                        }
                    } else {
                        selector.toggleSelection();
                        selectedItems.add(selector);
                    }

                    processed = true;
                    break;
            }

            return processed;
        }
    }

    private com.drarorex.sensemobils.management.cams.datapresentation.preview.CameraContract item;
    private android.view.View itemView;
    private android.widget.RelativeLayout highlightLayer;

    /**
     * With a null item nothing is stored or registered. Otherwise the item's view gets this as its
     * click listener and, on API 11 and above, as its long-click listener along with a drag
     * listener.
     */
    public DragSelector(com.drarorex.sensemobils.management.cams.datapresentation.preview.CameraContract item) {
        if(item != null) {
            this.selected = false;
            this.item = item;
            this.itemView = (android.view.View) item.getView();
            this.itemView.setOnClickListener(this);

            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                this.itemView.setOnLongClickListener(this);
                this.itemView.setOnDragListener(new DragListener(this));
            }
        }
    }

    /**
     * The overlay is added to the parent on first use and reused after that. Its colour has alpha
     * 50 of 255, so it is mostly see-through.
     */
    private void applyHighlight() {
        android.view.ViewGroup parentContainer = (android.view.ViewGroup) itemView.getParent();

        if(highlightLayer == null) {
            highlightLayer = new android.widget.RelativeLayout(parentContainer.getContext());
            // The overlay covers the whole container; it is added once and reused.
            parentContainer.addView(highlightLayer,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        highlightLayer.setBackgroundColor(Color.argb(50, 0, 30, 100));
        parentContainer.setBackgroundColor(Color.BLUE);
        this.selected = true;
    }

    private void deselect() {
        this.clearHighlight();
        this.selected = false;
    }

    private void startDrag() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            itemView.startDragAndDrop(null, new android.view.View.DragShadowBuilder() {

                @Override
                public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
                    // On API 28 and above the shadow is 1×1 px, and integer halves of 1 put the
                    // touch point at (0, 0). Lower versions use the base metrics.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        outShadowSize.set(1, 1);
                        outShadowTouchPoint.set(
                                outShadowSize.x / 2, outShadowSize.y /2);
                    } else {
                        super.onProvideShadowMetrics(outShadowSize, outShadowTouchPoint);
                    }
                }
            }, null, 0);
        } else {
            // Before API 24 the older startDrag call is used, with a builder that has no view, no
            // clip data and flags 0.
            itemView.startDrag(null, new android.view.View.DragShadowBuilder(), null, 0);
        }
    }

    private void toggleSelection() {
        if(this.selected) {
            this.deselect();
        } else {
            this.applyHighlight();
        }
    }

    @Override
    public com.drarorex.sensemobils.management.cams.datapresentation.preview.CameraContract getItem() {
        return item;
    }

    /**
     * The parent returns to red while the item is recording, and to transparent otherwise. This
     * needs the overlay created by applyHighlight.
     */
    @Override
    public void clearHighlight() {
        android.view.ViewGroup parentContainer = (android.view.ViewGroup) itemView.getParent();

        highlightLayer.setBackgroundColor(Color.TRANSPARENT);

        if(item.isRecording()) {
            parentContainer.setBackgroundColor(Color.RED);
        } else {
            parentContainer.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public boolean isSelected() {
        return this.selected;
    }

    @Override
    public void onClick(android.view.View v) {
        this.toggleSelection();
    }

    /**
     * Returning true consumes the long press. Below API 11 it returns false and no drag starts.
     */
    @Override
    public boolean onLongClick(android.view.View v) {
        boolean startsDrag = false;

        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            startDrag();
            startsDrag = true;
        }

        return startsDrag;
    }
}

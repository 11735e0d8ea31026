/*
 * Exposes a camera item, its selection state and a way to reset its highlight.
 */
package com.drarorex.sensemobils.management.cams.datapresentation.recording;

public interface Selectable {
    com.drarorex.sensemobils.management.cams.datapresentation.preview.CameraContract getItem();
    boolean isSelected();
    void clearHighlight();
}

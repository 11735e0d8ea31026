/*
 * A generic frame step in which the mode chosen by setMode decides how process turns data into a
 * result.
 */
package com.drarorex.sensemobils.collection.cam.datapresentation.encoding;

/**
 * Processes frames of data in a selectable mode
 */
public interface FrameProcessor<Param, Data, Result> {
    Result process(Data data);

    void setMode(Param mode);
}

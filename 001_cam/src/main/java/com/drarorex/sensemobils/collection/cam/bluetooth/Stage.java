package com.drarorex.sensemobils.collection.cam.bluetooth;

/**
 * Stages of the frame stream
 */
public interface Stage {
    /**
     * Final stage that holds a result of Type made from Data
     */
    interface Sink<Type, Data> {
    }
}

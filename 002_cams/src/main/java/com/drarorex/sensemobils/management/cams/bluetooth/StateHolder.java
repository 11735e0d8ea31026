package com.drarorex.sensemobils.management.cams.bluetooth;

/**
 * Holds state of a subject
 */
public interface StateHolder<State>
        extends StateSource<State> {
}

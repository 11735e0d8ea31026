/*
 * Exposes a current value of the generic State type.
 */
package com.drarorex.sensemobils.management.cams.bluetooth;

public interface StateSource<State> {
    public State getState();
}

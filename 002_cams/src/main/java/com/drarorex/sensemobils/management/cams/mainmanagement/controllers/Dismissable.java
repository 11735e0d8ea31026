package com.drarorex.sensemobils.management.cams.mainmanagement.controllers;

/**
 * Controllers that can be dismissed.
 */

public interface Dismissable {
    /**
     * Takes no arguments, so each implementer must itself know what to close.
     */
    void dismiss();
}

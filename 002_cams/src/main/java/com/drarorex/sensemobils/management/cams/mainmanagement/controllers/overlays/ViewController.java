/*
 * Marker interface: a ViewFactory with no members of its own.
 */
package com.drarorex.sensemobils.management.cams.mainmanagement.controllers.overlays;

public interface ViewController extends ViewFactory
{
}

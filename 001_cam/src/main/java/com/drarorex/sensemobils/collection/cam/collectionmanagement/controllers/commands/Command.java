/*
 * A single-method action that a caller runs later, such as a click listener calling execute.
 */
package com.drarorex.sensemobils.collection.cam.collectionmanagement.controllers.commands;

/**
 * An action that runs on request.
 */
public interface Command {
    void execute();
}

/*
 * Keeps the open state in an AtomicBoolean, so reads and writes from any thread need no lock; the
 * CameraSession given to the constructor is kept in a field.
 */
package com.drarorex.sensemobils.collection.cam.collectionmanagement.controllers.commands;

import android.media.CamcorderProfile;

import com.drarorex.sensemobils.collection.cam.datapresentation.contracts.CameraSession;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Tells whether the camera settings are open to changes: configuring the camera selects the
 * default profile and the manager's resolution requests are served only while it is.
 */
public class CameraLock {

    /**
     * A recording quality option
     */
    public interface Option {
        CamcorderProfile getProfile();
    }

    private CameraSession session;
    /**
     * Starts true, so requests are served as soon as the lock exists.
     */
    private AtomicBoolean unlocked = new AtomicBoolean(true);

    public CameraLock(CameraSession session) {
        this.session = session;
    }

    /**
     * Only tests, so repeated requests are all served
     * @return Whether the settings are open to changes
     */
    public boolean isUnlocked() {
        return unlocked.get();
    }

    /**
     * Opens the settings to changes
     */
    public void unlock() {
        unlocked.set(true);
    }
}

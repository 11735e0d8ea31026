/*
 * Describes a mutable width and height with a default state, copying from another resolution or
 * preset, and size comparison.
 */
package com.drarorex.sensemobils.management.cams.mainmanagement.camerasettings;

public interface Resolution {
    void setSize (int w, int h);
    void copyFrom (Resolution r);
    void setFromPreset (ResolutionPreset p);
    boolean isDefault ();
    int getWidth ();
    boolean sameSize (Resolution r);
    int getHeight ();
}

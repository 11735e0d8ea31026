/*
 * Holds a mutable width and height and flags the 0x0 size as default; each setter goes through
 * setSize, so the flag tracks the current values. Static helpers search lists of resolutions for
 * the smallest entry, the first match for one or several presets, and a fallback that tries
 * presets from smallest to largest.
 */
package com.drarorex.sensemobils.management.cams.mainmanagement.camerasettings;

import java.util.List;

public class ResolutionImpl implements Resolution {
    private int width, height;
    private boolean defaultResolution;

    public ResolutionImpl () { width = 0; height = 0; defaultResolution = true; }
    public ResolutionImpl (int w, int h) { width = w; height = h; defaultResolution = ((w == 0) && (h == 0)); }

    /**
     * Orders by width, then height, skipping nulls; an empty list throws, and an all-null list
     * returns null. Example: 1280x720, 854x480, 854x400 yields 854x400.
     */
    public static Resolution pickSmallest(List<Resolution> resolutions) {
        Resolution result = resolutions.get(0);
        final int size = resolutions.size();

        for(int i = 1; i < size; i++) {
            if(result != null) {
                if(resolutions.get(i) != null) {
                    if(resolutions.get(i).getWidth() < result.getWidth()) {
                        result = resolutions.get(i);
                    } else if(resolutions.get(i).getWidth() == result.getWidth()) {
                        if(resolutions.get(i).getHeight() < result.getHeight()) {
                            result = resolutions.get(i);
                        }
                    }
                }
            }

            if(result == null) {
                if(resolutions.get(i) != null) {
                    result = resolutions.get(i);
                }
            }
        }

        return(result);
    }

    public static Resolution findResolution(List<Resolution> resolutions, final ResolutionPreset preset) {
        for (Resolution res: resolutions) { if ((res != null) && (res.getWidth() == preset.width) && (res.getHeight() == preset.height)) { return (res); } }

        return (null);
    }

    /**
     * Scans in list order, so the earliest listed match for any preset wins, not the earliest
     * preset.
     */
    public static Resolution findResolutionAny(List<Resolution> resolutions, ResolutionPreset... presets) {
        for (Resolution res: resolutions) { if (res != null) { for (ResolutionPreset preset: presets) { if ((res.getWidth() == preset.width) && (res.getHeight() == preset.height)) { return (res); } } } }

        return(null);
    }

    /**
     * Tries presets smallest first, the reverse of the camera controller's order: FWVGA, HD,
     * either 1080-line size, QHD, UHD; null if none match.
     */
    public static Resolution pickFallback(List<Resolution> resolutions) {
        Resolution res = findResolution(resolutions, ResolutionPreset.FWVGA);

        if (res == null) {
            if ((res = findResolution(resolutions, ResolutionPreset.HD)) == null) {
                if ((res = findResolutionAny(resolutions, ResolutionPreset.FHD, ResolutionPreset.FHD_1088P)) == null) {
                    if ((res = findResolution(resolutions, ResolutionPreset.QHD)) == null) {
                        res = findResolution(resolutions, ResolutionPreset.UHD);
                    }
                }
            }
        }

        return (res);
    }

    @Override public void setSize (int w, int h) { width = w; height = h; defaultResolution = ((w == 0) && (h == 0)); }
    /**
     * Copies values, not the reference, so later changes to r are not seen here.
     */
    @Override public void copyFrom (Resolution r) { setSize(r.getWidth(), r.getHeight()); }
    @Override public void setFromPreset (ResolutionPreset p) { setSize(p.width, p.height); }
    @Override public boolean isDefault () { return (defaultResolution); }
    @Override public int getWidth () { return (width); }
    @Override public int getHeight () { return (height); }
    @Override public boolean sameSize (Resolution r) { return((getWidth() == r.getWidth()) && (getHeight() == r.getHeight())); }
}

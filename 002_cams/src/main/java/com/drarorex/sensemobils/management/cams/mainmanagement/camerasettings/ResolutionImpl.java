package com.drarorex.sensemobils.management.cams.mainmanagement.camerasettings;

import java.util.List;

/**
 * A size of 0x0 marks the default, unset resolution. setSize recomputes the flag, so setSize(0, 0)
 * restores it.
 */
public class ResolutionImpl implements Resolution {
    private int width, height;
    private boolean defaultResolution;

    public ResolutionImpl () { width = 0; height = 0; defaultResolution = true; }
    public ResolutionImpl (int w, int h) { width = w; height = h; defaultResolution = ((w == 0) && (h == 0)); }

    /**
     * Smallest by width, then height. Ties keep the earlier entry. Null entries are skipped, an
     * all-null list yields null, and an empty list throws.
     */
    public static Resolution pickSmallest(List<Resolution> profiles) {
        Resolution result = profiles.get(0);
        final int size = profiles.size();

        for(int i = 1; i < size; i++) {
            if(result != null) {
                if(profiles.get(i) != null) {
                    if(profiles.get(i).getWidth() < result.getWidth()) {
                        result = profiles.get(i);
                    } else if(profiles.get(i).getWidth() == result.getWidth()) {
                        if(profiles.get(i).getHeight() < result.getHeight()) {
                            result = profiles.get(i);
                        }
                    }
                }
            }

            if(result == null) {
                if(profiles.get(i) != null) {
                    result = profiles.get(i);
                }
            }
        }

        return(result);
    }

    public static Resolution findResolution(List<Resolution> profiles, final ResolutionPreset p) {
        for (Resolution cp: profiles) { if ((cp != null) && (cp.getWidth() == p.width) && (cp.getHeight() == p.height)) { return (cp); } }

        return (null);
    }

    public static Resolution findResolutionAny(List<Resolution> profiles, ResolutionPreset... p) {
        // List order decides, not preset order. The first non-null entry matching any preset is
        // returned.
        for (Resolution cp: profiles) { if (cp != null) { for (ResolutionPreset np: p) { if ((cp.getWidth() == np.width) && (cp.getHeight() == np.height)) { return (cp); } } } }

        return(null);
    }

    public static Resolution pickFallback(List<Resolution> profiles) {
        // Searches smallest first (FWVGA up to UHD), the reverse of
        // CameraControllerImpl.chooseSize.
        Resolution cp = findResolution(profiles, ResolutionPreset.FWVGA);

        if (cp == null) {
            if ((cp = findResolution(profiles, ResolutionPreset.HD)) == null) {
                if ((cp = findResolutionAny(profiles, ResolutionPreset.FHD, ResolutionPreset.FHD_1088P)) == null) {
                    if ((cp = findResolution(profiles, ResolutionPreset.QHD)) == null) {
                        cp = findResolution(profiles, ResolutionPreset.UHD);
                    }
                }
            }
        }

        return (cp);
    }

    @Override public void setSize (int w, int h) { width = w; height = h; defaultResolution = ((w == 0) && (h == 0)); }
    /**
     * Copies only width and height. The default flag is derived from them.
     */
    @Override public void copyFrom (Resolution r) { setSize(r.getWidth(), r.getHeight()); }
    @Override public void setFromPreset (ResolutionPreset p) { setSize(p.width, p.height); }
    @Override public boolean isDefault () { return (defaultResolution); }
    @Override public int getWidth () { return (width); }
    @Override public int getHeight () { return (height); }
    @Override public boolean sameSize (Resolution r) { return((getWidth() == r.getWidth()) && (getHeight() == r.getHeight())); }
}

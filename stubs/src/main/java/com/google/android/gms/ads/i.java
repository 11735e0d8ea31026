// Stand-in for the ads SDK's minified initialiser (i); with no network there is nothing to set up.
package com.google.android.gms.ads;

import android.app.Activity;

public class i {
    public static void a(Activity activity) {
    }
}

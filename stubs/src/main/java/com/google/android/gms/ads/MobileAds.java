// Stand-in for the ads SDK's MobileAds initialiser; with no network there is nothing to set up.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context) {
    }
}

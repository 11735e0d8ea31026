// Stand-in for the ads SDK's NativeAdOptions: no options, since the plain ads have no images.
package com.google.android.gms.ads.formats;

public class NativeAdOptions {
    public static class Builder {
        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}

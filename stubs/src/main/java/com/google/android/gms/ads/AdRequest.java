// Stand-in for the ads SDK's AdRequest: an empty request, since the stand-in never asks the network.
package com.google.android.gms.ads;

public class AdRequest {
    AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}

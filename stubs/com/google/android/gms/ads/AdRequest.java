// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads, play-services-ads): not the real
// library, no ad network is contacted. Only the members the app calls are here.
package com.google.android.gms.ads;

/**
 * An ad request; it carries nothing in the stand-in.
 */
public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}

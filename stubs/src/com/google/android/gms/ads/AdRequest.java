// Stand-in for Google Mobile Ads' AdRequest: there is nothing to ask for.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}

/* Stand-in for the Google Mobile Ads SDK, which is not served here: no ad is ever delivered. */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(String message) {
        super(message);
    }
}

// Stand-in for the Google Mobile Ads SDK's LoadAdError, written for this project: the error code
// of a failed load.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code) {
        super(code);
    }
}

// Stand-in for the Google Mobile Ads SDK's AdError, written for this project: an error code.
package com.google.android.gms.ads;

/**
 * Only a code; the SDK's AdError also carries a message and a domain.
 */
public class AdError {
    private final int code;

    public AdError(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

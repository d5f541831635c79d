// Stand-in for the Google Mobile Ads SDK's doubleclick.PublisherAdRequest (legacy API), written
// for this project: an ads.AdRequest, so the stand-in ads load it the same way.
package com.google.android.gms.ads.doubleclick;

import com.google.android.gms.ads.AdRequest;

public class PublisherAdRequest extends AdRequest {
    public static class Builder {
        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}

// Stand-in for the Google Mobile Ads SDK's NativeAd (an ad service; its SDK is not served): a
// loaded ad's assets, as whoever loads the ad sets them; an absent asset is null.
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;
import com.google.android.gms.ads.MediaContent;

/**
 * Public settable fields; the SDK's NativeAd is abstract, with getters only.
 */
public class NativeAd {
    public String headline;
    public String body;
    public Image icon;
    public String callToAction;
    public Double starRating;
    public String advertiser;
    public String store;
    public String price;
    public MediaContent mediaContent;
    public Object adChoicesInfo;

    public static class Image {
        public final Drawable drawable;

        public Image(Drawable drawable) {
            this.drawable = drawable;
        }
    }
}

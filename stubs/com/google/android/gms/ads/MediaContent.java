// Stand-in for the Google Mobile Ads SDK's MediaContent (an ad service; its SDK is not served):
// the ad's main image, as whoever loads the ad gives it.
package com.google.android.gms.ads;

import android.graphics.drawable.Drawable;

/**
 * A class built from one image; the SDK's MediaContent is an interface.
 */
public class MediaContent {
    public final Drawable mainImage;

    public MediaContent(Drawable mainImage) {
        this.mainImage = mainImage;
    }
}

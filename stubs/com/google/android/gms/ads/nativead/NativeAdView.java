// Stand-in for the Google Mobile Ads SDK's NativeAdView (an ad service; its SDK is not served): a
// real FrameLayout that holds the ad's asset views and the ad bound to them.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class NativeAdView extends FrameLayout {
    public View headlineView;
    public View bodyView;
    public View iconView;
    public View callToActionView;
    public View advertiserView;
    public View starRatingView;
    public View storeView;
    public View priceView;
    public MediaView mediaView;
    public AdChoicesView adChoicesView;
    private NativeAd nativeAd;

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This only stores the ad; the SDK's setNativeAd also registers the asset views for clicks and
     * impressions.
     */
    public void setNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }

    public NativeAd getNativeAd() {
        return nativeAd;
    }
}

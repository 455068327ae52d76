/*
 * Builds the native ad view for the Google Mobile Ads Flutter plugin. It inflates one layout,
 * registers each child view with the NativeAdView under its asset role, then fills each asset from
 * the NativeAd or hides that view when the ad lacks the asset. Optional assets are switched
 * between GONE and VISIBLE on every call, so a view never keeps a stale visibility from the
 * layout. The ad is then bound to the view with setNativeAd and the filled view is returned to the
 * plugin.
 */
package app.ads

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import com.google.android.gms.ads.nativead.AdChoicesView
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin

/**
 * Each call to createNativeAd inflates a new view from the held inflater, so no view is shared
 * between ads.
 */
class NativeAdRenderer(private val layoutInflater: LayoutInflater) : GoogleMobileAdsPlugin.NativeAdFactory {

    /**
     * The ad may be null. Every asset read goes through ?., so a null ad yields the inflated view
     * with empty headline and body text and every optional asset hidden.
     */
    override fun createNativeAd(ad: NativeAd?, customOptions: Map<String, Any>?): NativeAdView {
        // The layout is inflated with a null parent, so no container's layout params apply. The
        // cast throws if the layout root is not a NativeAdView.
        val nativeAdView = layoutInflater.inflate(LayoutIds.nativeAdLayout, null) as NativeAdView
        // Assigning each child to its role tells the SDK which view shows which asset.
        nativeAdView.headlineView = nativeAdView.findViewById<TextView>(ViewIds.headline)
        nativeAdView.bodyView = nativeAdView.findViewById<TextView>(ViewIds.body)
        nativeAdView.iconView = nativeAdView.findViewById<ImageView>(ViewIds.icon)
        nativeAdView.callToActionView = nativeAdView.findViewById<TextView>(ViewIds.callToAction)
        nativeAdView.advertiserView = nativeAdView.findViewById<TextView>(ViewIds.advertiser)
        nativeAdView.starRatingView = nativeAdView.findViewById<RatingBar>(ViewIds.starRating)
        nativeAdView.storeView = nativeAdView.findViewById<TextView>(ViewIds.store)
        nativeAdView.priceView = nativeAdView.findViewById<TextView>(ViewIds.price)
        nativeAdView.mediaView = nativeAdView.findViewById<MediaView>(ViewIds.media)
        nativeAdView.adChoicesView = nativeAdView.findViewById<AdChoicesView>(ViewIds.adChoices)

        (nativeAdView.headlineView as TextView).text = ad?.headline
        (nativeAdView.bodyView as TextView).text = ad?.body
        // Every optional asset below follows this pattern: GONE when the ad lacks it, so it takes
        // no space, otherwise filled and VISIBLE. The ?. on the view tolerates a layout without
        // that id.
        if (ad?.icon == null) {
            nativeAdView.iconView?.setVisibility(View.GONE)
        } else {
            (nativeAdView.iconView as ImageView).setImageDrawable(ad.icon?.drawable)
            nativeAdView.iconView?.setVisibility(View.VISIBLE)
        }
        if (ad?.callToAction == null) {
            nativeAdView.callToActionView?.setVisibility(View.GONE)
        } else {
            (nativeAdView.callToActionView as TextView).text = ad.callToAction
            nativeAdView.callToActionView?.setVisibility(View.VISIBLE)
        }
        if (ad?.starRating == null) {
            nativeAdView.starRatingView?.setVisibility(View.GONE)
        } else {
            (nativeAdView.starRatingView as RatingBar).rating = ad.starRating!!.toFloat()
            nativeAdView.starRatingView?.setVisibility(View.VISIBLE)
        }
        if (ad?.advertiser == null) {
            nativeAdView.advertiserView?.setVisibility(View.GONE)
        } else {
            (nativeAdView.advertiserView as TextView).text = ad.advertiser
            nativeAdView.advertiserView?.setVisibility(View.VISIBLE)
        }
        if (ad?.store == null) {
            nativeAdView.storeView?.setVisibility(View.GONE)
        } else {
            (nativeAdView.storeView as TextView).text = ad.store;
            nativeAdView.storeView?.setVisibility(View.VISIBLE)
        }
        if (ad?.price == null) {
            nativeAdView.priceView?.setVisibility(View.GONE)
        } else {
            (nativeAdView.priceView as TextView).text = ad.price
            nativeAdView.priceView?.setVisibility(View.VISIBLE)
        }
        if (ad?.mediaContent == null) {
            nativeAdView.mediaView?.setVisibility(View.GONE)
        } else {
            nativeAdView.mediaView.setMediaContent(ad.mediaContent)
            nativeAdView.mediaView?.setVisibility(View.VISIBLE)
        }
        // This binds the ad early only when it carries media content.
        if (ad != null && ad.mediaContent != null) {
            nativeAdView.setNativeAd(ad)
        }
        if (ad?.adChoicesInfo == null) {
            nativeAdView.adChoicesView?.setVisibility(View.GONE)
        } else {
            nativeAdView.adChoicesView.right = 1
            nativeAdView.adChoicesView?.setVisibility(View.VISIBLE)
        }
        // Any non-null ad is bound here, so a null ad leaves the view unbound.
        ad?.let { nativeAdView.setNativeAd(it) }
        return nativeAdView
    }
}

/*
 * Builds the Android view for a native ad when the Google Mobile Ads Flutter plugin asks for one.
 * It inflates a fixed layout and tells the NativeAdView which child holds each asset. Each child
 * is then filled or hidden, depending on whether the ad supplies that asset, and the ad is bound
 * to the finished view.
 */
package app.ads

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin

class ContentAdViewFactory(
    private var layoutInflater: LayoutInflater
) : GoogleMobileAdsPlugin.NativeAdFactory {

    override fun createNativeAd(
        nativeAd: NativeAd,
        customOptions: Map<String, Any>?
    ): NativeAdView {
        val layout = LayoutIds.contentAdLayout
        // Inflated with no parent root, so the view is returned unattached.
        val nativeAdView = layoutInflater.inflate(layout, null) as NativeAdView
        nativeAdView.headlineView = nativeAdView.findViewById(ViewIds.headline)
        nativeAdView.bodyView = nativeAdView.findViewById(ViewIds.body)
        nativeAdView.iconView = nativeAdView.findViewById(ViewIds.icon)
        nativeAdView.callToActionView = nativeAdView.findViewById(ViewIds.callToAction)
        nativeAdView.mediaView = nativeAdView.findViewById(ViewIds.media)

        // Each asset follows one rule: a null value hides its child with GONE, and any other value
        // is written and the view made visible. A missing child id only matters when the asset is
        // present, because casting null to TextView then throws.
        if (nativeAd.headline == null) {
            nativeAdView.headlineView?.visibility = View.GONE
        } else {
            (nativeAdView.headlineView as TextView).text = nativeAd.headline
            nativeAdView.headlineView?.visibility = View.VISIBLE
        }

        if (nativeAd.body == null) {
            nativeAdView.bodyView?.visibility = View.GONE
        } else {
            (nativeAdView.bodyView as TextView).text = nativeAd.body
            nativeAdView.bodyView?.visibility = View.VISIBLE
        }

        if (nativeAd.icon == null) {
            nativeAdView.iconView?.visibility = View.GONE
        } else {
            (nativeAdView.iconView as ImageView).setImageDrawable(nativeAd.icon?.drawable)
            nativeAdView.iconView?.visibility = View.VISIBLE
        }

        if (nativeAd.callToAction == null) {
            nativeAdView.callToActionView?.visibility = View.GONE
        } else {
            (nativeAdView.callToActionView as TextView).text = nativeAd.callToAction
            nativeAdView.callToActionView?.visibility = View.VISIBLE
        }

        if (nativeAd.mediaContent == null) {
            nativeAdView.mediaView?.visibility = View.GONE
        } else {
            nativeAdView.mediaView?.visibility = View.VISIBLE
            nativeAdView.mediaView?.setMediaContent(nativeAd.mediaContent)
        }

        // Bound last, after every asset view is assigned and filled.
        nativeAdView.setNativeAd(nativeAd)

        return nativeAdView
    }
}

/*
 * Produces the NativeAdView that the Google Mobile Ads Flutter plugin requests when this factory
 * is selected, using the media ad layout. Asset views are looked up by id and registered on the
 * NativeAdView. Each one is then filled or collapsed according to the ad's data, and setNativeAd
 * ties the ad object to the populated view.
 */
package app.ads

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin

class MediaAdViewFactory(
    private var layoutInflater: LayoutInflater
) : GoogleMobileAdsPlugin.NativeAdFactory {

    override fun createNativeAd(
        nativeAd: NativeAd,
        customOptions: Map<String, Any>?
    ): NativeAdView {
        val layout = LayoutIds.mediaAdLayout
        // The cast assumes the layout's root is a NativeAdView; any other root type throws
        // ClassCastException.
        val nativeAdView = layoutInflater.inflate(layout, null) as NativeAdView
        nativeAdView.headlineView = nativeAdView.findViewById(ViewIds.headline)
        nativeAdView.bodyView = nativeAdView.findViewById(ViewIds.body)
        nativeAdView.iconView = nativeAdView.findViewById(ViewIds.icon)
        nativeAdView.callToActionView = nativeAdView.findViewById(ViewIds.callToAction)
        nativeAdView.mediaView = nativeAdView.findViewById(ViewIds.media)
        // A view whose asset is absent gets GONE, and the safe call there tolerates an id missing
        // from the layout; the filling branch does not.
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

        // With no media content the MediaView is collapsed and nothing is passed to it; otherwise
        // it is made visible and then given the content.
        if (nativeAd.mediaContent == null) {
            nativeAdView.mediaView?.visibility = View.GONE
        } else {
            nativeAdView.mediaView?.visibility = View.VISIBLE
            nativeAdView.mediaView?.setMediaContent(nativeAd.mediaContent)
        }

        // Follows all the assignments above, so the view it returns carries the ad.
        nativeAdView.setNativeAd(nativeAd)

        return nativeAdView
    }
}

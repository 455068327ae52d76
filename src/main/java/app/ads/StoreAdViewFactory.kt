/*
 * Builds the store-style native ad view for the Google Mobile Ads Flutter plugin from the store
 * layout and its store-prefixed ids. Headline and body are always written, and a null value just
 * leaves them empty. Icon, call to action, store and price are each filled and shown, or hidden
 * when the ad lacks them. The ad is then bound to the view, which is returned.
 */
package app.ads

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin

class StoreAdViewFactory(private val layoutInflater: LayoutInflater) : GoogleMobileAdsPlugin.NativeAdFactory {

    override fun createNativeAd(
        nativeAd: NativeAd?,
        customOptions: Map<String?, Any?>?
    ): NativeAdView {
        val layout = LayoutIds.storeAdLayout
        // Inflated with no parent; the cast requires a NativeAdView root.
        val nativeAdView = layoutInflater.inflate(layout, null) as NativeAdView
        nativeAdView.headlineView = nativeAdView.findViewById(ViewIds.storeHeadline)
        nativeAdView.bodyView = nativeAdView.findViewById(ViewIds.storeBody)
        nativeAdView.iconView = nativeAdView.findViewById(ViewIds.storeIcon)
        nativeAdView.callToActionView = nativeAdView.findViewById(ViewIds.storeCallToAction)
        nativeAdView.storeView = nativeAdView.findViewById(ViewIds.storeStoreView)
        nativeAdView.priceView = nativeAdView.findViewById(ViewIds.storePriceView)

        (nativeAdView.headlineView as TextView).text = nativeAd?.headline

        (nativeAdView.bodyView as TextView).text = nativeAd?.body

        // A non-null icon also proves nativeAd non-null, which lets the else branch use it without
        // a safe call; the same holds for the later checks.
        if (nativeAd?.icon == null) {
            nativeAdView.iconView?.visibility = View.GONE
        } else {
            (nativeAdView.iconView as ImageView).setImageDrawable(nativeAd.icon?.drawable)
            nativeAdView.iconView?.visibility = View.VISIBLE
        }

        if (nativeAd?.callToAction == null) {
            nativeAdView.callToActionView?.visibility = View.GONE
        } else {
            (nativeAdView.callToActionView as TextView).text = nativeAd.callToAction
            nativeAdView.callToActionView?.visibility = View.VISIBLE
        }

        if (nativeAd?.store == null) {
            nativeAdView.storeView?.visibility = View.GONE
        } else {
            (nativeAdView.storeView as TextView).text = nativeAd.store
            nativeAdView.storeView?.visibility = View.VISIBLE
        }

        if (nativeAd?.price == null) {
            nativeAdView.priceView?.visibility = View.GONE
        } else {
            (nativeAdView.priceView as TextView).text = nativeAd.price
            nativeAdView.priceView?.visibility = View.VISIBLE
        }

        // A null ad passes the checks above with its optional views hidden, but throws
        // NullPointerException here, so no view is returned.
        nativeAdView.setNativeAd(nativeAd!!)

        return nativeAdView
    }
}

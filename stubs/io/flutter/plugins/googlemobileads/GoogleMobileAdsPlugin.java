// Stand-in for the google_mobile_ads Flutter plugin (an ad service's plugin): it hands a loaded
// NativeAd to the factory registered under the ad's factory id.
package io.flutter.plugins.googlemobileads;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import java.util.Map;

public class GoogleMobileAdsPlugin {
    public interface NativeAdFactory {
        NativeAdView createNativeAd(NativeAd nativeAd, Map<String, Object> customOptions);
    }
}

// Stand-in for the google_mobile_ads Flutter plugin (an ad service's plugin): it keeps each engine's
// native ad factories by id, and hands a loaded ad to the factory its id names.
package io.flutter.plugins.googlemobileads;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import io.flutter.embedding.engine.FlutterEngine;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class GoogleMobileAdsPlugin {
    private static final Map<FlutterEngine, Map<String, NativeAdFactory>> factories = new WeakHashMap<>();

    public interface NativeAdFactory {
        NativeAdView createNativeAd(NativeAd nativeAd, Map<String, Object> customOptions);
    }

    /**
     * Replaces an existing id silently and returns nothing; the real plugin refuses a taken id and
     * returns false.
     */
    public static void registerNativeAdFactory(FlutterEngine engine, String factoryId, NativeAdFactory factory) {
        factories.computeIfAbsent(engine, e -> new HashMap<>()).put(factoryId, factory);
    }

    /** A loaded ad for factoryId: the view that its factory makes, to be shown. */
    public static NativeAdView showNativeAd(FlutterEngine engine, String factoryId, NativeAd ad,
            Map<String, Object> customOptions) {
        return factories.get(engine).get(factoryId).createNativeAd(ad, customOptions);
    }
}

/*
 * Wires the native features into the Flutter engine as the activity configures it: the sensor
 * plugin, the audio player and the store plugin get the engine or its binary messenger, and four
 * native ad factories are registered under the ids that Dart names them by.
 */
package app

import app.ads.AudioPlayer
import app.ads.ContentAdViewFactory
import app.ads.MediaAdViewFactory
import app.ads.NativeAdRenderer
import app.ads.StoreAdViewFactory
import app.ads.StorePlugin
import app.sensors.DetectorPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin

/** The start: joins the detector, audio player, store plugin and native ad factories to the engine. */
class MainActivity : FlutterActivity() {

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(DetectorPlugin())
        AudioPlayer(this).attachToEngine(flutterEngine)
        StorePlugin().setUp(this, this, flutterEngine.dartExecutor.binaryMessenger)
        // This comes after super, whose default registers the generated plugins, the ads plugin
        // among them. Each id string must match the factoryId that Dart passes, as Phone.ad shows.
        GoogleMobileAdsPlugin.registerNativeAdFactory(flutterEngine, "nativeAd", NativeAdRenderer(layoutInflater))
        GoogleMobileAdsPlugin.registerNativeAdFactory(flutterEngine, "mediaAd", MediaAdViewFactory(layoutInflater))
        GoogleMobileAdsPlugin.registerNativeAdFactory(flutterEngine, "contentAd", ContentAdViewFactory(layoutInflater))
        GoogleMobileAdsPlugin.registerNativeAdFactory(flutterEngine, "storeAd", StoreAdViewFactory(layoutInflater))
    }
}

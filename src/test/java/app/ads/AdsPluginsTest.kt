/*
 * Checks what the audio player, the store plugin and the four native ad factories do when driven
 * through a fresh Phone. Each test sends steps or calls, then compares what Phone said, started or
 * shows. Audio tests first listen on audio_player_event, so its events reach said. Store tests
 * read the last started intent, and ad tests walk the view a factory builds from fullAd or from an
 * ad with only a headline.
 */
package app.ads

import android.content.Intent
import android.net.Uri
import android.view.View
import app.Phone
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The audio_player, store_plugin and native ad jobs through MainActivity, then their rules. */
@RunWith(RobolectricTestRunner::class)
class AdsPluginsTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets its own Phone and the
     * reset that Phone's init does.
     */
    private val phone = Phone()
    /**
     * Sets every asset that Phone.ad reads, so each factory can show every view its layout has.
     */
    private val fullAd = JSONObject(
        """{"headline":"Torch+","body":"Brighter","icon":"#3366cc","callToAction":"Install","advertiser":"Bright Co",
           "starRating":4.5,"store":"Play","price":"Free","mediaContent":"#cc3333","adChoicesInfo":true}"""
    )

    /**
     * last() throws when nothing was started, which fails the test.
     */
    private fun started(): Intent = phone.started.last()

    @Test
    fun playPlaysTheSoundAndReportsItsEnd() {
        phone.step("listen audio_player_event")
        phone.step("""audio_player play "file:///song.mp3"""")
        assertEquals("file:///song.mp3 playing", phone.sound())
        // 3200 ms passes the 3000 ms length. The test expects success true when playing starts and
        // success false once the sound ends.
        phone.waitMs(3200)
        assertEquals(
            listOf("audio_player_event: success true", "audio_player_event: success false"),
            phone.said.filter { it.startsWith("audio_player_event") },
        )
    }

    @Test
    fun playAgainAndStopReleaseThePlayer() {
        phone.step("listen audio_player_event")
        phone.step("""audio_player play "file:///song.mp3"""")
        // After the second play, bell is the only player still ready, playing or paused.
        phone.step("""audio_player play "file:///bell.mp3"""")
        assertEquals("file:///bell.mp3 playing", phone.sound())
        phone.step("audio_player stop")
        assertEquals("none", phone.sound())
        assertEquals("audio_player_event: success false", phone.said.last { it.startsWith("audio_player_event") })
    }

    @Test
    fun audioPlayerReportsAnUnplayableSourceAndRefusesOtherMethods() {
        phone.step("listen audio_player_event")
        // missing.mp3 has no URI scheme, so Phone registers no media for it. The test expects an
        // error whose first value is 400.
        phone.step("""audio_player play "missing.mp3"""")
        assertTrue(phone.said.last().startsWith("audio_player_event: error [400, "))
        assertEquals("notImplemented", phone.call("audio_player", "pause", null)?.method)
    }

    @Test
    fun openStoreOpensThisAppsStorePage() {
        phone.step("store_plugin openStore")
        val intent = started()
        assertEquals(Uri.parse("market://details?id=app.alarm"), intent.data)
        // All three flags are expected together and nothing else.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_NO_HISTORY, intent.flags)
    }

    @Test
    fun openStoreFallsBackToTheWebStoreWhenNoAppTakesIt() {
        // Only http has a handler, so the market: intent cannot start and the web store address is
        // expected instead.
        phone.step("apps http")
        phone.step("store_plugin openStore")
        assertEquals(Uri.parse("http://play.google.com/store/apps/details?id=app.alarm"), started().data)
    }

    @Test
    fun reviewAppEndsWhenThePlayStoreIsMissing() {
        phone.step("store_plugin reviewApp")
        phone.waitMs(100)
        // No Play Store is present here. The test expects the call still to answer success true
        // and to start nothing.
        assertEquals("store_plugin reviewApp -> success true", phone.said.last())
        assertTrue(phone.started.isEmpty())
    }

    @Test
    fun sendEmailStartsAMailtoIntentWithItsExtras() {
        // The JSON object arrives as a map; the address is expected as a one-element String array
        // extra.
        phone.step("""store_plugin sendEmail {"email":"a@b.c","subject":"Hi","body":"Hello"}""")
        val intent = started()
        assertEquals(Intent.ACTION_SENDTO, intent.action)
        assertEquals(Uri.parse("mailto:"), intent.data)
        assertEquals(listOf("a@b.c"), intent.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        assertEquals("Hi", intent.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("Hello", intent.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun openUrlPutsHttpBeforeAUrlWithoutScheme() {
        phone.step("""store_plugin openUrl "example.com"""")
        assertEquals(Uri.parse("http://example.com"), started().data)
        phone.step("""store_plugin openUrl "https://example.com"""")
        assertEquals(Uri.parse("https://example.com"), started().data)
    }

    @Test
    fun storePluginRefusesOtherMethods() {
        assertEquals("notImplemented", phone.call("store_plugin", "rateApp", null)?.method)
    }

    @Test
    fun nativeAdRendererFillsEveryAsset() {
        phone.ad("nativeAd", fullAd)
        assertEquals(
            "ad nativeAd: headline=Torch+, body=Brighter, icon=shown, call_to_action=Install, media=shown, " +
                "advertiser=Bright Co, star_rating=4.5, store=Play, price=Free, ad_choices=shown",
            phone.said.last(),
        )
    }

    @Test
    fun mediaAdViewFactoryFillsItsAssets() {
        phone.ad("mediaAd", fullAd)
        // The media and content layouts are expected to report only the five shared views, and
        // none of the others.
        assertEquals("ad mediaAd: headline=Torch+, body=Brighter, icon=shown, call_to_action=Install, media=shown", phone.said.last())
    }

    @Test
    fun contentAdViewFactoryFillsItsAssets() {
        phone.ad("contentAd", fullAd)
        assertEquals("ad contentAd: headline=Torch+, body=Brighter, icon=shown, call_to_action=Install, media=shown", phone.said.last())
    }

    @Test
    fun storeAdViewFactoryFillsItsAssets() {
        val view = phone.ad("storeAd", fullAd)
        assertEquals(
            "ad storeAd: store_headline=Torch+, store_body=Brighter, store_icon=shown, store_call_to_action=Install, " +
                "store_store=Play, store_price=Free",
            phone.said.last(),
        )
        // The test expects the factory to have bound the ad itself to the view it returns.
        assertEquals("Torch+", view.nativeAd.headline)
    }

    @Test
    fun everyFactoryHidesWhatTheAdLacks() {
        // Every asset but the headline is missing, so each optional view should be hidden.
        val bare = JSONObject("""{"headline":"Torch+"}""")
        for (id in listOf("nativeAd", "mediaAd", "contentAd", "storeAd")) {
            val view = phone.ad(id, bare)
            // Views a layout lacks are null and filtered out; every view that is present must be
            // GONE, not merely INVISIBLE.
            val optional = listOf(view.iconView, view.callToActionView, view.advertiserView, view.starRatingView,
                view.storeView, view.priceView, view.mediaView, view.adChoicesView)
            assertTrue(id, optional.filterNotNull().all { it.visibility == View.GONE })
        }
    }
}

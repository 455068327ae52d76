/*
 * Drives MainActivity under Robolectric as both the Dart side and the hardware. step parses one
 * text command and either feeds a shadow (microphone level, sensor event, installed apps, an ad)
 * or sends a method call through dart; look then reports what changed. All output goes through
 * say, which prints it and appends it to said, the list the tests assert on. init resets
 * process-wide state, sets up the shadows and only then builds the activity, because the plugins
 * attach during setup. Time moves on only through waitMs and the looper idling in look.
 */
package app

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.os.Vibrator
import android.os.vibrator.StepSegment
import android.view.View
import android.view.ViewGroup
import android.widget.RatingBar
import android.widget.TextView
import app.sensors.EventBusHolder
import app.sensors.SoundDetector
import com.google.android.gms.ads.MediaContent
import com.google.android.gms.ads.nativead.AdChoicesView
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodCall
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowVibrator
import org.robolectric.shadows.util.DataSource

/**
 * Plays the Flutter side and the phone around MainActivity under Robolectric: it takes steps, one a
 * line, and says what the app sends to Dart and what the phone does. The phone's parts are
 * Robolectric's shadows: microphone, proximity and accelerometer, a camera with a torch, the
 * vibrator, the media player and started activities.
 */
class Phone {
    /**
     * Every line said, in order. It is a copy-on-write list, so a test can read it while another
     * thread appends.
     */
    val said = CopyOnWriteArrayList<String>()
    val app = RuntimeEnvironment.getApplication()
    /**
     * Every MediaPlayer created since init, filled by the create listener. Tests compare its size
     * to show that no new player was made.
     */
    val players = CopyOnWriteArrayList<MediaPlayer>()
    /**
     * Intents the app started, collected by look, newest last.
     */
    val started = CopyOnWriteArrayList<Intent>()
    /**
     * Maps each data source back to the URI string the call gave, so that sound() can print it.
     */
    private val sounds = ConcurrentHashMap<DataSource, String>()
    private val sensors = app.getSystemService(SensorManager::class.java)
    private val camera = app.getSystemService(CameraManager::class.java)
    private val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))

    // The microphone hears each level for one read; the last one holds.
    private val micLevels = ConcurrentLinkedDeque(listOf(0.toShort()))
    /**
     * The torch, vibration and sound lines from the last look, so only changes are said.
     */
    private var shown = emptyList<String>()
    val screen: ActivityController<MainActivity>
    val activity: MainActivity
    val dart: DartExecutor

    init {
        // SoundDetector keeps the context of its first call for the process, and the bus its last
        // event; each Robolectric test has an application of its own.
        SoundDetector::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // Blocks until the events flow shows the empty map, so the emit has landed before the
        // activity starts collecting.
        runBlocking {
            EventBusHolder.bus.emitEvent(emptyMap())
            EventBusHolder.bus.events.first { it.isEmpty() }
        }
        // The hardware is added before the activity is built below, so it exists when MainActivity
        // attaches its plugins.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY))
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        // Camera "0" is the id that torch() reads.
        shadowOf(camera).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true)
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(buffer: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
                    // At 20 ms per read there are about 50 reads a second of real time, so waitMs
                    // decides how many reads happen.
                    Thread.sleep(20)
                    // The head is polled while more levels wait behind it and only peeked once it
                    // is the last. For example, the queue [0, 30000, 0] gives one silent read, one
                    // loud read, then silence on every read after.
                    val level = if (micLevels.size > 1) micLevels.poll() else micLevels.peek()
                    buffer.fill(level, offset, offset + size)
                    return size
                }
            }
        }
        // Records every player the app creates, whatever its later state, for sound() and for the
        // player counts.
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        // setup runs create, start and resume, and with them configureFlutterEngine, before the
        // fields below are set.
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = screen.get()
        dart = activity.flutterEngine.dartExecutor
        // Anything the app sends to Dart is said as channel, method and arguments, for example
        // "detector_plugin: onEvent {event=true, type=clap}".
        dart.setDartListener { channel, message -> say("$channel: ${message.method} ${show(message.arguments)}") }
        // Gives start-up posts 50 ms of real and looper time before the first step.
        waitMs(50)
    }

    fun say(line: String) {
        println(line)
        said += line
    }

    fun step(line: String) {
        // Blank lines and # comments do nothing, not even a look.
        if (line.isBlank() || line.trim().startsWith("#")) return
        // The split stops at three words, so a JSON argument with spaces stays whole in words[2].
        // values keeps every word after the first, so "accelerometer 4 3 9.8" gives [4, 3, 9.8]. A
        // one-word command other than apps throws when it reads words[1].
        val words = line.trim().split(Regex("\\s+"), limit = 3)
        val values = line.trim().split(Regex("\\s+")).drop(1)
        when (words[0]) {
            "listen" -> dart.listen(words[1], null)
            "mic" -> micLevels.add(words[1].toShort())
            "proximity" -> sense(Sensor.TYPE_PROXIMITY, words[1])
            "accelerometer" -> sense(Sensor.TYPE_ACCELEROMETER, *values.toTypedArray())
            "wait" -> waitMs(words[1].toLong())
            "ad" -> ad(words[1], JSONObject(words[2]))
            "apps" -> apps(values)
            else -> call(words[0], words[1], words.getOrNull(2))
        }
        // Every step ends with a look, so its effects are said right after it.
        look()
    }

    /** A call from the Dart side; its JSON arguments become maps, lists, strings and numbers. */
    fun call(channel: String, method: String, json: String?): MethodCall? {
        // JSONTokener reads any JSON value, so the argument may be a quoted string
        // ("\"example.com\"" gives example.com), a number, an object or an array. No argument at
        // all gives null.
        val arguments = json?.let { plain(JSONTokener(it).nextValue()) }
        // Sound URIs are registered before the call, because the player may be given them during
        // it.
        soundsIn(arguments)
        val reply = dart.call(channel, method, arguments)
        // The result reads, for example, "store_plugin reviewApp -> success true"; a null reply
        // reads "no reply".
        say("$channel $method -> ${reply?.let { "${it.method} ${show(it.arguments)}" } ?: "no reply"}")
        return reply
    }

    /** Real time passes, and the main looper's clock with it. */
    fun waitMs(ms: Long) {
        // Sleeps in 10 ms slices and idles the main looper by the real time that passed, so looper
        // timers keep pace with background threads such as the mic reads. The look in each slice
        // catches short changes such as one torch blink.
        var last = System.currentTimeMillis()
        val end = last + ms
        do {
            Thread.sleep(10)
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
            last = now
            look()
        } while (now < end)
    }

    fun torch() = shadowOf(camera).getTorchMode("0")

    /** While the vibrator runs: its length and the durations of its steps. */
    fun vibration(): String {
        // "off" as soon as the shadow is no longer vibrating, whatever segments remain stored.
        if (!vibrator.isVibrating) return "off"
        // The segments are read by reflection from a private static field of ShadowVibrator, so
        // they belong to the last vibrate call. They are cast to StepSegment, and the result
        // reads, for example, "1500 ms [1500]".
        val steps = ShadowVibrator::class.java.getDeclaredField("vibrationEffectSegments")
            .apply { isAccessible = true }.get(null) as List<*>
        return "${vibrator.milliseconds} ms ${steps.map { (it as StepSegment).duration }}"
    }

    /** Each player that is ready, playing or paused, with its sound. */
    fun sound() = players.map { shadowOf(it) }.mapNotNull { player ->
        mapOf(State.PREPARED to "ready", State.STARTED to "playing", State.PAUSED to "paused")[player.state]
            ?.let { "${sounds[player.dataSource]} $it" }
    }.joinToString().ifEmpty { "none" }

    /** Says what the phone does whenever it changes: torch, vibration, sound, started activities. */
    private fun look() {
        // Runs due main-looper work first, so the report includes effects the step posted.
        shadowOf(Looper.getMainLooper()).idle()
        val now = listOf("torch ${if (torch()) "on" else "off"}", "vibration ${vibration()}", "sound ${sound()}")
        // Only lines that differ from the last look are said. A torch turning on says "torch on",
        // while unchanged vibration and sound stay silent.
        now.filter { it !in shown }.forEach { say(it) }
        shown = now
        // nextStartedActivity pops one intent per call and gives null when none is left, which
        // ends the sequence.
        generateSequence { shadowOf(app).nextStartedActivity }.forEach {
            started += it
            // Flags are printed in hex, and extras as key to value through show.
            say("started ${it.action} ${it.data} flags=0x${Integer.toHexString(it.flags)} ${it.extras?.let { e -> e.keySet().associateWith { k -> show(e.get(k)) } } ?: ""}")
        }
    }

    /**
     * The ad plugin loads an ad with these assets (strings; starRating a number; icon and
     * mediaContent a colour; adChoicesInfo anything) and shows the view the factory makes for it.
     */
    fun ad(factoryId: String, assets: JSONObject): NativeAdView {
        // A colour string like "#3366cc" becomes a plain ColorDrawable. A missing or empty key
        // gives null, and a malformed colour throws from parseColor.
        val image = { key: String -> assets.optString(key).takeIf { it.isNotEmpty() }?.let { ColorDrawable(Color.parseColor(it)) } }
        val ad = NativeAd().apply {
            // optString with a null fallback leaves a missing asset null.
            headline = assets.optString("headline", null)
            body = assets.optString("body", null)
            callToAction = assets.optString("callToAction", null)
            advertiser = assets.optString("advertiser", null)
            store = assets.optString("store", null)
            price = assets.optString("price", null)
            // optDouble gives NaN for a missing or non-numeric key, which is turned into null.
            starRating = assets.optDouble("starRating").takeIf { !it.isNaN() }
            icon = image("icon")?.let { NativeAd.Image(it) }
            mediaContent = image("mediaContent")?.let { MediaContent(it) }
            adChoicesInfo = assets.opt("adChoicesInfo")
        }
        // The engine, factory id and ad go to showNativeAd, and the view it returns is the one
        // walked below.
        val view = GoogleMobileAdsPlugin.showNativeAd(activity.flutterEngine, factoryId, ad, null)
        val shown = mutableListOf<String>()
        fun walk(v: View) {
            // Only views with an id are reported, under their resource entry name. A view that is
            // not VISIBLE reads "hidden" whatever it holds.
            if (v.id != View.NO_ID) {
                shown += "${app.resources.getResourceEntryName(v.id)}=" + when {
                    v.visibility != View.VISIBLE -> "hidden"
                    v is TextView -> v.text
                    // A rating bar gives its rating, so starRating 4.5 reads star_rating=4.5.
                    v is RatingBar -> v.rating
                    else -> "shown"
                }
            }
            // MediaView and AdChoicesView are reported but not entered, so any children they hold
            // never appear.
            if (v is ViewGroup && v !is MediaView && v !is AdChoicesView) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
        }
        walk(view)
        say("ad $factoryId: ${shown.joinToString()}")
        return view
    }

    /** From now on only apps for these URI schemes take the activities the app starts. */
    fun apps(schemes: List<String>) {
        // With checkActivities on, starting an intent that no registered activity resolves fails.
        // From this call on, only the schemes listed here can be opened, and an empty list leaves
        // none.
        shadowOf(app).checkActivities(true)
        for (scheme in schemes) {
            // Each scheme gets a made-up handler component taking VIEW and SENDTO with the default
            // category. So "apps http" lets an http VIEW intent through, while market: still has
            // no handler.
            val handler = ComponentName("apps.$scheme", "Handler")
            shadowOf(app.packageManager).addActivityIfNotPresent(handler)
            shadowOf(app.packageManager).addIntentFilterForActivity(handler, IntentFilter().apply {
                addAction(Intent.ACTION_VIEW)
                addAction(Intent.ACTION_SENDTO)
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme(scheme)
            })
        }
    }

    private fun sense(type: Int, vararg values: String) {
        // The values parse as floats, so "4 3 9.8" gives [4.0, 3.0, 9.8]. The event carries the
        // default sensor of the type, which init added.
        val event = SensorEventBuilder.newBuilder()
            .setSensor(sensors.getDefaultSensor(type))
            .setValues(values.map { it.toFloat() }.toFloatArray())
            .build()
        shadowOf(sensors).sendSensorEventToListeners(event)
    }

    /** Each sound a call names by URI is a 3 s file on the phone. */
    private fun soundsIn(value: Any?) {
        when (value) {
            is Map<*, *> -> value.values.forEach { soundsIn(it) }
            is String -> if (Uri.parse(value).scheme != null) {
                val source = DataSource.toDataSource(app, Uri.parse(value))
                sounds[source] = value
                ShadowMediaPlayer.addMediaInfo(source, ShadowMediaPlayer.MediaInfo(3000, 0))
            }
        }
    }

    /**
     * Recursively turns org.json objects and arrays into Kotlin maps and lists. JSONObject.NULL
     * becomes null, and every other value is kept as the tokener made it.
     */
    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }

    private fun show(value: Any?): String = when (value) {
        is Array<*> -> value.contentToString()
        else -> value.toString()
    }
}

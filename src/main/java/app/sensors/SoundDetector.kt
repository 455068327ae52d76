/*
 * Plays the alarm response when a clap, pocket or antitheft detection is reported: a looping sound
 * at a set stream volume, a vibration waveform and a torch flash, all bounded by a duration in
 * seconds. One shared instance comes from getInstance, and initialize must run before onDetected
 * so the audio manager and volume limits exist. configure sets the paths, types, volume,
 * sensitivity and duration that onDetected, vibrate and runFlash read later, and it rebuilds the
 * vibration arrays and can prepare the player ahead of time. stop ends sound, flash, vibration and
 * the pause timer together.
 */
package app.sensors

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import java.util.Timer
import java.util.TimerTask
import kotlin.properties.Delegates
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SoundDetector private constructor(private val context: Context) {

    /**
     * Delegated with notNull, so reading either volume before initialize throws
     * IllegalStateException.
     */
    var maxVolume: Int by Delegates.notNull()
    var currentVolume: Int by Delegates.notNull()
    /**
     * lateinit, so if onDetected uses it before initialize the access throws, and onDetected's
     * catch block logs that.
     */
    lateinit var audioManager: AudioManager
    private var timer: Timer? = null
    private var flashController: TorchController? = null
    private var mediaPlayer: MediaPlayer? = null
    private var vibrator: Vibrator? = null
    private var enableFlash = false
    private var enableVibration: Boolean = false
    private var sensitivity: Double = 0.5
    /**
     * Seconds, as the durationInSeconds key and the timer's duration * 1000 show; it also scales
     * the vibration arrays and sets the flash length.
     */
    var duration: Long = 0
        private set
    private val enableFlashKey = "enableFlash"
    private val enableVibrationKey = "enableVibration"
    private val clapAudioPathKey = "clapAudioPath"
    private val pocketAudioPathKey = "pocketAudioPath"
    private val antitheftAudioPathKey = "antitheftAudioPath"
    private val volumeKey = "volume"
    private val sensitivityKey = "sensitivity"
    private val durationKey = "durationInSeconds"
    private val vibrationTypeKey = "vibrationType"
    private val flashTypeKey = "flashType"
    private var clapAudioPath: String = "dog"
    private var pocketAudioPath: String = "dog"
    private var antitheftAudioPath: String = "dog"
    private var vibrationType: Int = 0
    /**
     * Pattern holds step lengths in milliseconds and amplitudes holds one level per step; both
     * hold a single entry until buildVibrationPattern replaces them.
     */
    private var vibrationPattern: LongArray = longArrayOf(1)
    private var vibrationAmplitudes: IntArray = IntArray(1) { 1 }
    private var flashType: Int = 0

    /**
     * These defaults equal sensitivity 0 in the formula that configure applies.
     */
    var clapThreshold: Int = 27000
        private set
    var clapWindow: Int = 1000
        private set
    /**
     * A fraction used twice: as the share of maxVolume for the music stream and as the player's
     * own left and right volume.
     */
    private var volume: Double = 0.5

    /**
     * Must run once before onDetected; it reads the current and maximum music volume and prepares
     * the torch.
     */
    fun initialize() {
        this.audioManager =
            context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        this.vibrator =context.getSystemService(Vibrator::class.java)

        this.currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        this.maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        this.flashController = TorchController(context)
        this.flashController?.initCamera()
    }

    companion object {

        private var instance: SoundDetector? = null

        /**
         * The context from the first call is kept; contexts passed in later calls are ignored.
         */
        fun getInstance(context: Context): SoundDetector {
            if (instance == null) {
                instance = SoundDetector(context)

            }
            return instance!!
        }
    }

    /**
     * Reports the event, raises the stream volume, starts the looping sound, vibration and flash,
     * then schedules a pause after duration seconds. Any exception is logged and not rethrown.
     */
    suspend fun onDetected(type: String) {
        try {
            val startTime = System.currentTimeMillis()
            // The event emission and the flash are launched on the default dispatcher without
            // being awaited, so the sound starts without waiting for them.
            val scope = CoroutineScope(Dispatchers.Default)
            scope.launch {
                Log.d("SoundSetting", "onDetected: $type")

                EventBusHolder.bus.emitEvent(
                    mapOf(
                        "event" to true,
                        "type" to type
                    )
                )
            }
            Log.d(
                "SoundSetting",
                "onDetected: $type, $duration, $volume, $sensitivity"
            )

            // Records the level before it is overwritten. With maxVolume 15 and volume 0.5 the
            // stream is set to 7.
            currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            audioManager.setStreamVolume(
                AudioManager.STREAM_MUSIC,
                (maxVolume * volume).toInt(),
                0
            )

            // Builds a fresh player for this type; releasing the old one also cancels any pending
            // pause timer.
            createMedia(type)
            Log.d("OnDetected", mediaPlayer.toString())
            // MediaPlayer.create returns null when the source can't be opened, and then no sound
            // plays.
            mediaPlayer?.start()

            vibrate()
            scope.launch { runFlash() }
            // A new detection replaces the previous countdown, so the pause falls duration seconds
            // after the latest call. With duration 10 the task runs after 10000 ms.
            timer?.cancel()
            timer = Timer()
            timer?.schedule(object : TimerTask() {
                override fun run() {
                    val elapsed = System.currentTimeMillis() - startTime
                    Log.d(
                        "SoundSetting",
                        "onDetected: pause after $elapsed ms"
                    )
                    // The player loops, so this pause is what ends the sound.
                    if (mediaPlayer?.isPlaying == true) {
                        mediaPlayer?.pause()
                    }
                }
            }, duration * 1000)
        } catch (e: Exception) {
            Log.e("SoundSetting", "onDetected: ${e.message}")
        }
    }

    /**
     * With flashType 0 the torch is driven for duration; any other value is passed to startBlink
     * along with twice the duration.
     */
    suspend fun runFlash() {
        if (enableFlash) {
            flashController?.stopBlink()

            if (flashType == 0) {
                flashController?.flashForDuration(
                    duration
                )
            } else {
                flashController?.startBlink(
                    duration * 2,
                    flashType
                )
            }
        }
    }

    /**
     * Cancels the pause timer as well, so a pending task cannot pause a player created after this
     * call.
     */
    private fun releaseMedia() {
        try {
            timer?.cancel()
            mediaPlayer?.let {
                it.reset()
                it.stop()
                it.release()
                // Cleared so later null-safe calls skip the released player.
                mediaPlayer = null
            }
        } catch (e: Exception) {
            Log.e("SoundSetting", "releaseMedia: ${e.message}")
        }
    }

    /**
     * Any type other than clap or pocket selects the antitheft path.
     */
    private fun createMedia(type: String = "clap") {
        try {
            releaseMedia()
            val resourcePath = if (type == "clap") {
                clapAudioPath
            } else if (type == "pocket") {
                pocketAudioPath
            } else {
                antitheftAudioPath
            }
            val uri = Uri.parse(resourcePath)
            Log.d("resource", "$uri - $resourcePath")

            mediaPlayer = MediaPlayer.create(
                context,
                uri
            )

            // Looping keeps the sound going until the timer, stop or a new detection ends it.
            mediaPlayer?.isLooping = true
            mediaPlayer?.setVolume(
                volume.toFloat(), volume.toFloat()
            )
        } catch (e: Exception) {
            Log.e("SoundSetting", "createMedia: ${e.message}")
        }
    }

    /**
     * Every base pattern totals 10000 ms (type 0 is five 1500+500 pairs, and type 3's 28 steps add
     * up the same). Each pattern and its amplitude array have equal sizes, so scaling both by
     * duration / 10 keeps them aligned and makes the waveform last about duration seconds.
     */
    private fun buildVibrationPattern() {

        if (vibrationType == 0) {
            // -1 is the device's default amplitude
            vibrationAmplitudes = intArrayOf(
                -1, 0, -1, 0, -1, 0, -1, 0, -1, 0
            )
            vibrationPattern = longArrayOf(
                1500, 500, 1500, 500, 1500, 500, 1500, 500, 1500, 500
            )
        } else if (vibrationType == 1) {
            vibrationAmplitudes = intArrayOf(
                255,
            )
            vibrationPattern = longArrayOf(
                10000,
            )
        } else if (vibrationType == 2) {
            vibrationAmplitudes = intArrayOf(
                255,
                0,
                250,
                0,
                255,
                0,
                250,
                0,
                255,
                0,
                250,
                0,
                255,
                0,
                250,
                0,
                255,
                0,
                250,
                0
            )
            vibrationPattern = longArrayOf(
                500, 500, 500, 500, 500, 500, 500, 500, 500, 500, 500,
                500, 500, 500, 500, 500, 500, 500, 500, 500
            )
        } else if (vibrationType == 3) {

            vibrationPattern = longArrayOf(
                250, 250, 250, 1000, 250, 250,
                250, 250, 250, 1000, 250, 250,
                250, 250, 250, 250, 250, 1000,
                250, 250, 250, 250, 250, 250,
                250, 250, 250, 1000
            )
            // Even steps vibrate at 255 and odd steps are silent, matching the on/off alternation
            // of the pattern.
            vibrationAmplitudes = IntArray(vibrationPattern.size) { i ->
                if (i % 2 == 0) {
                    255
                } else {
                    0
                }
            }
        }

        // Repeat the pattern in proportion to the configured duration
        val vibrationAmplitudesSize =
            ((vibrationAmplitudes.size.toDouble() * (duration.toDouble()) / 10).toInt())
        // Indices wrap around the base array. Type 0 with duration 20 gives 20 entries, the base
        // cycle twice, 20000 ms in all. Sizes truncate: type 1 with duration 25 gives 2 steps of
        // 10000 ms.
        this.vibrationAmplitudes = IntArray(
            vibrationAmplitudesSize
        ) { i ->
            vibrationAmplitudes[i % vibrationAmplitudes.size]
        }
        val vibrationPatternSize =
            ((vibrationPattern.size.toDouble() * (duration.toDouble()) / 10).toInt())
        this.vibrationPattern =
            LongArray(vibrationPatternSize) { i ->
                vibrationPattern[i % vibrationPattern.size]
            }
    }

    /**
     * Sound, flash, vibration and the pause timer are all stopped here.
     */
    fun stop() {
        releaseMedia()
        flashController?.stopBlink()

        vibrator?.cancel()
        timer?.cancel()
    }

    /**
     * Each key overrides the current value only when present, and missing keys keep it. A value of
     * the wrong type makes its cast throw ClassCastException, which is not caught here. With
     * updatedByUser true, flash and vibration are forced on and duration becomes 10, whatever args
     * holds.
     */
    fun configure(
        args: Map<String, Any>,
        updatedByUser: Boolean = false
    ) {
        clapAudioPath = args[clapAudioPathKey] as String? ?: clapAudioPath
        pocketAudioPath = args[pocketAudioPathKey] as String? ?: pocketAudioPath
        antitheftAudioPath = args[antitheftAudioPathKey] as String? ?: antitheftAudioPath
        vibrationType = args[vibrationTypeKey] as Int? ?: vibrationType
        flashType = args[flashTypeKey] as Int? ?: flashType
        enableFlash = if (updatedByUser) true else args[enableFlashKey] as Boolean? ?: enableFlash
        enableVibration =
            if (updatedByUser) true else args[enableVibrationKey] as Boolean? ?: enableVibration
        volume = (args[volumeKey] as Number?)?.toDouble() ?: volume
        sensitivity = (args[sensitivityKey] as Number?)?.toDouble() ?: sensitivity
        duration = if (updatedByUser) 10 else (args[durationKey] as Number?)?.toLong() ?: duration

        // With sensitivity 0.5 the threshold is 27000 − 3500 = 23500 and the clap window is 1000
        // + 1000 = 2000. Sensitivity 1 gives 20000 and 3000.
        clapThreshold = 27000 - (7000 * sensitivity).toInt()
        clapWindow = 1000 + (2000 * sensitivity).toInt()
        // Rebuilt on every call because duration may have changed.
        buildVibrationPattern()
        // Other or missing type values leave the current player untouched.
        if (args["type"] == "clap") {
            createMedia()
        } else if (args["type"] == "pocket") {
            createMedia("pocket")
        } else if (args["type"] == "antitheft") {
            createMedia("antitheft")
        }
    }

    fun vibrate() {
        // A duration under ten seconds can scale a pattern to no steps at all, and an empty
        // waveform throws.
        if (!enableVibration || vibrationPattern.isEmpty()) return
        // Cancelled first so an earlier waveform does not overlap. The repeat index -1 plays the
        // new waveform once.
        vibrator?.cancel()
        vibrator?.vibrate(
            VibrationEffect.createWaveform(
                vibrationPattern,
                vibrationAmplitudes,
                -1,
            )
        )

    }
}

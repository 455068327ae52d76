package app.sensors

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * Turns microphone input into "clap" events. Two loud peaks close together count as one clap, and
 * events are spaced by the alarm duration plus 5 s.
 */
class ClapDetector(private val context: Context) {
    private var recorder: AudioRecord? = null
    private val sampleRate = 44100

    private var channelConfig = AudioFormat.CHANNEL_IN_MONO

    private var audioFormat = AudioFormat.ENCODING_PCM_16BIT

    private var bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat)
    private var buffer = ShortArray(bufferSize)

    private var state = noPeak
    private var lastClapTime = 0L
    private var lastEventTime = 0L

    private val soundSetting: SoundDetector get() = SoundDetector.getInstance(context)

    private fun isSupported(): Boolean {
        val hasMicrophone = true
        val hasPermission = true
        return hasMicrophone && hasPermission
    }

    private suspend fun readAudioLoop() {
        buffer = ShortArray(bufferSize)
        val r = recorder ?: return

        // The loop ends once releaseRecorder stops the recorder, so stopDetection also ends this
        // coroutine.
        while (r.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
            r.read(buffer, 0, bufferSize)

            // The loudest sample of each read, of either sign, is the amplitude. An empty buffer
            // counts as 0.0.
            val amplitude = buffer.maxOfOrNull { abs(it.toDouble()) } ?: 0.0
            val now = System.currentTimeMillis()

            processAmplitude(amplitude, now)
        }
    }

    // Two loud peaks close together make a clap; the event fires at most once per alarm duration plus 5 s.
    private suspend fun processAmplitude(amplitude: Double, timestamp: Long) {
        when {
            amplitude > soundSetting.clapThreshold -> {
                // A peak after a quiet gap of at least clapWindow only records its time and
                // leaves state unchanged. Only a peak that follows within clapWindow advances
                // state.
                val isOutsideClapWindow = timestamp - lastClapTime >= soundSetting.clapWindow
                if (isOutsideClapWindow) {
                    lastClapTime = timestamp
                    return
                }

                // State alternates, so every second close peak is a clap.
                when (state) {
                    noPeak -> {
                        state = onePeak
                    }

                    onePeak->{
                        // Duration is in seconds. With duration 10, at least 15000 ms must pass
                        // since the last event.
                        if (timestamp - lastEventTime > (soundSetting.duration + 5) * 1000) {
                            lastEventTime = timestamp
                            soundSetting.onDetected("clap")
                        }
                        state = noPeak
                    }
                }

                // Each counted peak refreshes the time, so a run of peaks, each less than
                // clapWindow apart, keeps counting.
                lastClapTime = timestamp
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun releaseRecorder() {
        // This does nothing when no recorder exists, so both start and stop may call it.
        if (recorder != null) {
            recorder?.stop()
            recorder?.release()
            recorder = null
        }
    }

    fun startDetection(args: Map<String, Any>) {
        if (!isSupported()) return

        // Any earlier recorder is released first, so repeated starts never leave two recorders
        // open.
        releaseRecorder()

        recorder = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            sampleRate,
            channelConfig,
            audioFormat,
            bufferSize
        ).also {
            it.startRecording()
        }


        CoroutineScope(Dispatchers.Default).launch {
            readAudioLoop()
        }
    }


    fun stopDetection() {
        CoroutineScope(Dispatchers.Default).launch {
            EventBusHolder.bus.emitEvent(mapOf("event" to null))
        }

        releaseRecorder()
        soundSetting.stop()

        lastClapTime = 0L
    }

    private companion object {
        const val noPeak = 0
        const val onePeak = 1
    }
}

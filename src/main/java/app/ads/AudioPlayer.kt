package app.ads

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.util.Log
import ba.c_2
import ba.c_2.b_2
import ba.c_2.d_2
import ba.i_2
import ba.j_2
import io.flutter.embedding.engine.a_2
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Connects a single MediaPlayer to two named channels: commands arrive on "audio_player", and
 * state and errors go out on "audio_player_event".
 */
class AudioPlayer(var context: Context) {
    private var player: MediaPlayer? = null
    private var methodChannel: j_2? = null
    private var eventChannel: c_2? = null
    private var eventSink: b_2? = null

    private val channelName = "audio_player"
    private val eventChannelName = "audio_player_event"

    fun attachToEngine(engine: a_2) {
        methodChannel = j_2(engine.k().k(), channelName)
        methodChannel?.e { call, result ->
            onMethodCall(call, result)
        }

        eventChannel = c_2(engine.k().k(), eventChannelName)
        eventChannel?.d(object : d_2 {
            override fun onListen(arguments: Any?, events: b_2?) {
                Log.d(TAG, "onListen: $arguments")
                // Until a listener attaches, eventSink stays null and every event below is
                // dropped.
                eventSink = events
            }

            override fun onCancel(arguments: Any?) {
                Log.d(TAG, "onCancel: $arguments")
            }
        })
    }

    fun onMethodCall(call: i_2, result: j_2.d_2) {
        // The reply only confirms the command; whether playback worked is reported later through
        // eventSink.
        when (call.a) {
            "play" -> {
                // A non-String argument throws ClassCastException here, outside the try in play.
                val source = call.b as String
                play(source)
                result.a("AudioPlayer: play")
            }

            "stop" -> {
                stop()
                result.a("AudioPlayer: stop")
            }

            else -> {
                result.c()
            }
        }
    }

    fun play(
        source: String
    ) {
        try {
            val uri = Uri.parse(source)
            player = MediaPlayer.create(context, uri)
            player?.start()
            // No player could be created for this source
            if (player?.isPlaying == null) {
                MainScope().launch {
                    eventSink?.b(
                        "400",
                        "${player?.isPlaying == null} - $uri",
                        null
                    )
                }
            } else {
                MainScope().launch {
                    eventSink?.a(player?.isPlaying)
                }
            }

            player?.setOnCompletionListener {
                notifyCompletion(player = it)
            }
        } catch (e: Exception) {
            Log.e(TAG, "play: ${e.message}")
            MainScope().launch {
                eventSink?.b("500", e.message, null)
            }
        }
    }

    fun stop() {
        try {
            player?.apply {
                reset()
                stop()
                release()
            }
            player = null
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // After a successful stop player is null, so this sends false.
        MainScope().launch {
            eventSink?.a(player?.isPlaying == true)
        }
    }

    // Playback finished: report that nothing is playing any more
    private fun notifyCompletion(
        player: MediaPlayer
    ) {
        MainScope().launch {
            eventSink?.a(false)
        }
    }

    companion object {
        private const val TAG = "AudioPlayer"
    }
}

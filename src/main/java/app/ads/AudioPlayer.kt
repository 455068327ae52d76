/*
 * Plays one audio source at a time for a Flutter client. attachToEngine must run first: it routes
 * play and stop calls from the method channel into onMethodCall and stores the event channel's
 * listener sink. Every state report goes through eventSink, launched on MainScope's main
 * dispatcher, and is dropped while no Dart listener has subscribed. The single player field is
 * replaced on each play and cleared on stop.
 */
package app.ads

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.util.Log
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class AudioPlayer(var context: Context) {
    private var player: MediaPlayer? = null
    private var methodChannel: MethodChannel? = null
    private var eventChannel: EventChannel? = null
    /**
     * Set only by onListen, so it stays null until Dart subscribes.
     */
    private var eventSink: EventChannel.EventSink? = null

    private val channelName = "audio_player"
    private val eventChannelName = "audio_player_event"

    fun attachToEngine(engine: FlutterEngine) {
        methodChannel = MethodChannel(engine.dartExecutor.binaryMessenger, channelName)
        methodChannel?.setMethodCallHandler { call, result ->
            onMethodCall(call, result)
        }

        eventChannel = EventChannel(engine.dartExecutor.binaryMessenger, eventChannelName)
        eventChannel?.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                Log.d(TAG, "onListen: $arguments")
                eventSink = events
            }

            override fun onCancel(arguments: Any?) {
                Log.d(TAG, "onCancel: $arguments")
            }
        })
    }

    fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "play" -> {
                // A non-String argument makes this cast throw inside the handler, before play runs
                // or any result is sent.
                val source = call.arguments as String
                play(source)
                result.success("AudioPlayer: play")
            }

            "stop" -> {
                stop()
                result.success("AudioPlayer: stop")
            }

            else -> {
                result.notImplemented()
            }
        }
    }

    fun play(
        source: String
    ) {
        try {
            val uri = Uri.parse(source)
            // The previous player is released before the new one replaces it, so only one
            // MediaPlayer is held; MediaPlayer.create returns null when the source cannot be
            // prepared.
            player?.release()
            player = MediaPlayer.create(context, uri)
            player?.start()
            // No player could be created for this source
            if (player?.isPlaying == null) {
                // isPlaying is a non-null Boolean, so the test holds only when create returned
                // null, and the message then reads "true - " followed by the uri.
                MainScope().launch {
                    eventSink?.error(
                        "400",
                        "${player?.isPlaying == null} - $uri",
                        null
                    )
                }
            } else {
                MainScope().launch {
                    eventSink?.success(player?.isPlaying)
                }
            }

            player?.setOnCompletionListener {
                notifyCompletion(player = it)
            }
        } catch (e: Exception) {
            // Failures in parsing, creating or starting reach Dart as a "500" error event carrying
            // the exception message.
            Log.e(TAG, "play: ${e.message}")
            MainScope().launch {
                eventSink?.error("500", e.message, null)
            }
        }
    }

    fun stop() {
        try {
            // Runs reset, stop and release in that order; an exception skips the null assignment
            // and leaves the field set.
            player?.apply {
                reset()
                stop()
                release()
            }
            player = null
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Runs even when teardown threw; once the field is cleared, the value sent is false.
        MainScope().launch {
            eventSink?.success(player?.isPlaying == true)
        }
    }

    // Playback finished: report that nothing is playing any more
    private fun notifyCompletion(
        player: MediaPlayer
    ) {
        MainScope().launch {
            eventSink?.success(false)
        }
    }

    companion object {
        private const val TAG = "AudioPlayer"
    }
}

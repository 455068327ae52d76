/*
 * Connects a Flutter method channel named detector_plugin to the native clap, pocket and antitheft
 * detectors and to a shared SoundDetector. onAttachedToEngine builds every detector, and it must
 * run before any onMethodCall because all of those fields are lateinit. Incoming calls are
 * dispatched by method name, and every recognised call is answered with success(null). In the
 * other direction, events emitted on EventBusHolder.bus are collected in the background and sent
 * to Dart as onEvent calls.
 */
package app.sensors

import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class DetectorPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private lateinit var channel: MethodChannel

    private lateinit var clapDetector: ClapDetector
    private lateinit var pocketDetector: PocketSensorPlugin
    private lateinit var soundSetting: SoundDetector
    private lateinit var antitheftAlarm: MotionSensorPlugin
    /**
     * Handle of the bus collector, kept so onDetachedFromEngine can cancel it.
     */
    private var listening: Job? = null

    private val methodStartClap = "startClapDetector"
    private val methodStopClap = "stopClapDetector"

    private val methodStartPocket = "startPocketDetector"
    private val methodStopPocket = "stopPocketDetector"

    private val methodPlayFlashlight = "playFlashlight"
    private val methodPlayVibrate = "playVibrate"

    private val methodUpdateSoundSetting = "updateSoundSetting"

    private val methodStartAntitheft = "startAntitheftAlarm"
    private val methodStopAntitheft = "stopAntitheftAlarm"

    private fun startListening() {
        listening = CoroutineScope(Dispatchers.Default).launch {
            // collect never returns; onDetachedFromEngine cancels this collector.
            EventBusHolder.bus.events.collect { event ->
                Log.d(
                    "DetectorPlugin",
                    "listenFlow: $event"
                )
                // Flutter channels must be called on the platform main thread, so each event hops
                // from the Default collector to MainScope. Because the bus is a StateFlow, Dart
                // first receives its current value, which starts as an empty map.
                MainScope().launch {
                    channel.invokeMethod("onEvent", event)
                }
            }
        }
    }

    private fun startClapDetection(args: Map<String, Any>) {
        clapDetector.startDetection(args)
    }

    private fun stopClapDetection() {
        clapDetector.stopDetection()
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "detector_plugin")
        channel.setMethodCallHandler(this)

        clapDetector = ClapDetector(flutterPluginBinding.applicationContext)

        pocketDetector = PocketSensorPlugin(flutterPluginBinding.applicationContext)

        soundSetting = SoundDetector.getInstance(flutterPluginBinding.applicationContext)
        soundSetting.initialize()

        antitheftAlarm = MotionSensorPlugin()
        antitheftAlarm.attach(flutterPluginBinding.applicationContext)

        startListening()
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        // Cancelling the collector stops new bus events from being forwarded while the detectors
        // shut down.
        listening?.cancel()
        clapDetector.stopDetection()
        pocketDetector.stop()
        antitheftAlarm.stopListening()
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            methodStartClap -> {
                // The cast throws if the arguments are not a map, and the settings are applied
                // before detection starts.
                soundSetting.configure(call.arguments as Map<String, Any>)
                startClapDetection(call.arguments)
            }

            methodStopClap -> {
                stopClapDetection()
            }

            methodStartPocket -> {
                soundSetting.configure(call.arguments as Map<String, Any>)
                pocketDetector.start(call.arguments)
            }

            methodStopPocket -> {
                pocketDetector.stop()
            }

            methodStartAntitheft -> {
                soundSetting.configure(call.arguments as Map<String, Any>)
                antitheftAlarm.startListening()
            }

            methodStopAntitheft -> {
                antitheftAlarm.stopListening()
            }

            methodPlayFlashlight -> {
                soundSetting.configure(call.arguments as Map<String, Any>, true)
                // This is launched on IO and not awaited, so the success reply below goes out
                // while the flash may still be running.
                CoroutineScope(Dispatchers.IO).launch {
                    soundSetting.runFlash()
                }
            }

            methodPlayVibrate -> {
                soundSetting.configure(call.arguments as Map<String, Any>, true)
                soundSetting.vibrate()
            }

            methodUpdateSoundSetting -> {
                soundSetting.configure(call.arguments as Map<String, Any>)
            }

            else -> {
                // Returns here so that a second reply is not sent, since a Flutter result accepts
                // only one.
                result.notImplemented()
                return
            }
        }
        result.success(null)
    }
}

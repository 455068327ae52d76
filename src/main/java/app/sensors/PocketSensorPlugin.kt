/*
 * Uses the proximity sensor and reports "pocket" when a near reading is followed by a far one, so
 * taking the phone out of a pocket raises an alarm. It uses the same (duration + 5) second
 * cooldown as the motion detector. stop emits an event whose value is null, unregisters the
 * listener, stops the detector and resets the cooldown so the next trigger fires at once.
 */
package app.sensors

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PocketSensorPlugin(private val context: Context) : SensorEventListener {

    private val sensorManager: SensorManager =
        context.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    private val settings get() = SoundDetector.getInstance(context)
    private val sensor: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY)
    private val threshold = 4;
    private var lastAlarmTime: Long = 0L
    private var wasNear = false;

    fun start(args: Map<String, Any>) {
        Log.d("PocketDetector", "start: ${args}")
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL)
    }

    fun stop() {
        Log.d("PocketDetector", "stop")
        CoroutineScope(Dispatchers.Default).launch {
            EventBusHolder.bus.emitEvent(
                mapOf("event" to null),
            )
        }
        sensorManager.unregisterListener(this)
        settings.stop();
        lastAlarmTime = 0L
    }

    override fun onSensorChanged(event: SensorEvent?) {
        if (event == null) return
        if (event.sensor == null) return
        if (event.sensor.type == Sensor.TYPE_PROXIMITY) {

            var isNear = false;

            Log.d("PocketDetector", event.values[0].toString())
            // A value strictly between -4 and 4 counts as near. For example, a 0.0 reading sets
            // isNear, and a following 5.0 reading triggers.
            if (event.values[0] < threshold && event.values[0] > threshold * -1) {
                // Something is close to the proximity sensor, e.g. inside a pocket
                isNear = true;
            } else if (wasNear) {
                val now = System.currentTimeMillis()

                if (now - lastAlarmTime >= (settings.duration + 5) * 1000) {

                    lastAlarmTime = now

                    CoroutineScope(Dispatchers.Default).launch {
                        settings.onDetected("pocket");
                    }
                }
            }
            // This is updated on every reading, so only the first far reading after a near one can
            // trigger. Later far readings see wasNear as false.
            wasNear = isNear
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}

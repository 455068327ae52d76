/*
 * Watches the accelerometer and reports "motion" to the SoundDetector instance when the length of
 * the acceleration vector changes by 0.2 or more between two readings. attach must run before
 * startListening or stopListening, because it sets the lateinit context and sensorManager.
 * onSensorChanged keeps the previous magnitude and the last alarm time. A new alarm is allowed
 * only once (duration + 5) * 1000 milliseconds have passed since the last one. stopListening
 * unregisters the listener, stops the detector and clears the cooldown.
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
import kotlin.math.sqrt

class MotionSensorPlugin() : SensorEventListener {
    private var listening = false
    private lateinit var sensorManager: SensorManager
    private var sensor: Sensor? = null
    private var lastAlarmTime: Long = 0
    /**
     * Zero stands for "no earlier reading", so the first sample is compared with itself and gives
     * a delta of 0.
     */
    private var lastMagnitude: Float = 0f
    private val threshold = 0.2f
    private lateinit var context: Context;
    /**
     * The detector is looked up again on every access, so it depends on the context stored by
     * attach.
     */
    private val settings get() = SoundDetector.getInstance(context)

    fun attach(context: Context) {
        this.context = context;

        sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager;
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

    }

    fun startListening() {
        try {
            // This guard keeps the listener from being registered twice.
            if (listening) return

            // The device may have no accelerometer
            val sensor = this.sensor ?: return

            sensorManager.registerListener(
                this,
                sensor,
                SensorManager.SENSOR_DELAY_NORMAL
            )

            listening = true

        } catch (e: Exception) {
            Log.e("MotionSensorPlugin", e.message.toString())
        }
    }

    fun stopListening() {
        try {
            if (!listening) return

            sensorManager.unregisterListener(this)
            settings.stop();
            // Resetting to 0 lets the first movement after a restart raise an alarm at once.
            lastAlarmTime = 0

            listening = false

        } catch (e: Exception) {
            Log.e("MotionSensorPlugin", e.message.toString())
        }
    }

    override fun onSensorChanged(event: SensorEvent?) {
        if (event == null) return
        if (event.sensor == null) return
        if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) {

            Log.d("MotionSensorPlugin", event.values[0].toString())

            val x = event.values[0]
            val y = event.values[1]
            val z = event.values[2]

            val currentMagnitude = sqrt((x * x + y * y + z * z))
            // For example, readings with magnitudes 9.8 and then 10.1 give a delta of 0.3, which
            // lies outside the band and triggers.
            if(lastMagnitude == 0f){
                lastMagnitude = currentMagnitude;
            }
            val delta = currentMagnitude - lastMagnitude
            lastMagnitude = currentMagnitude

            Log.d("onSensorChanged", "onSensorChanged: $delta x: $x y: $y z: $z");

            // Ignore small changes in acceleration magnitude
            if (!(delta < threshold && delta > -threshold)) {

                val now = System.currentTimeMillis()

                // For example, with a duration of 10, a second alarm needs at least 15000 ms since
                // the last one.
                if (now - lastAlarmTime < (settings.duration + 5) * 1000) return

                lastAlarmTime = now

                // onDetected runs on the Default dispatcher, not on the sensor callback thread.
                CoroutineScope(Dispatchers.Default).launch {
                    settings.onDetected("motion");
                }
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}

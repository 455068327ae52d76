package app.sensors

import android.content.Context
import android.content.pm.PackageManager
import android.hardware.camera2.CameraManager
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class TorchController(val context: Context) {

    private lateinit var cameraManager: CameraManager
    private var cameraId: String? = null
    private var torchOn: Boolean = false
    private var stopped: Boolean = false
    private var blink: Job? = null
    val hasFlash = context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)

    fun startBlink(toggleCount: Long, flashType: Int) {
        // stopBlink sets this flag, and cancels the running loop. It is cleared here so a new blink
        // can run.
        stopped = false
        val period: Long = if (flashType == 1)
            500L
        else
            200L

        if (cameraId == null)
            return

        blink = CoroutineScope(Dispatchers.Default).launch {
            // Each step toggles the torch. For example, toggleCount 4 with flashType 1 gives on 500,
            // off 250, on 500, off 250: 1500 ms in all.
            for (r in 0 until toggleCount) {
                if (stopped)
                    return@launch
                toggleTorch()
                // Full period while the torch is lit, half of it while dark
                val pause: Long = if (torchOn)
                    period
                else
                    period / 2
                delay(pause)
            }

            // An odd toggleCount ends with the torch lit, so it is switched off here.
            if (torchOn)
                disableTorch()
        }
    }

    fun stopBlink() {
        stopped = true
        blink?.cancel()
        disableTorch()
        torchOn = false
    }

    fun initCamera() {
        try {
            cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            // An empty id list throws here and is logged. cameraId then stays null, so startBlink
            // does nothing.
            cameraId = cameraManager.cameraIdList[0]
            disableTorch()
        } catch (e: Exception) {
            Log.e("CameraException", e.stackTraceToString())
        }
    }

    private suspend fun toggleTorch() {
        if (cameraId == null)
            return

        if (torchOn) {
            disableTorch()
            torchOn = false
        } else {
            flashForDuration(null)
            torchOn = true
        }
    }

    private fun disableTorch() {
        try {
            if (!hasFlash)
                return
            cameraManager.setTorchMode(cameraId!!, false)
        } catch (e: Exception) {
            Log.e("CameraException off", e.stackTraceToString())
        }
    }

    suspend fun flashForDuration(duration: Long?) {
        try {
            if (!hasFlash)
                return
            cameraManager.setTorchMode(cameraId!!, true)
            // A null duration leaves the torch on until disableTorch is called. Otherwise the
            // duration is in seconds.
            if (duration == null)
                return
            delay(duration * 1000)
            cameraManager.setTorchMode(cameraId!!, false)
        } catch (e: Exception) {
            Log.e("CameraException on", e.stackTraceToString())
        }
    }
}

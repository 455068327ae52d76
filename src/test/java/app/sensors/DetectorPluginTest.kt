/*
 * Drives detector_plugin through a fresh Phone. Steps start a detector, feed the microphone,
 * proximity or accelerometer, and wait; the tests then check the onEvent lines said, the player
 * state, the torch and the vibration. pocketAlarm and motionAlarm are shared scripts that trigger
 * one alarm each. After every test the clap detector is stopped. The later tests pin down
 * thresholds, cooldowns, defaults and teardown.
 */
package app.sensors

import android.hardware.Sensor
import android.hardware.SensorManager
import app.Phone
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The detector_plugin jobs through MainActivity as it joins them, then the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class DetectorPluginTest {
    private val phone = Phone()
    /**
     * What Dart is sent when a running alarm is stopped.
     */
    private val stopped = "detector_plugin: onEvent {event=null}"

    /**
     * proximity 0 is near and 5 is far. The move from near to far is what should raise the alarm,
     * and the 200 ms wait lets it show.
     */
    private val pocketAlarm = arrayOf(
            """detector_plugin startPocketDetector {"durationInSeconds":1,"pocketAudioPath":"file:///pocket.mp3"}""",
            "proximity 0",
            "proximity 5",
            "wait 200",
    )
    /**
     * From rest at (0, 0, 9.8) to (4, 3, 9.8): the x and y readings move by 5 in all, a 3-4-5
     * triangle, while z stays put.
     */
    private val motionAlarm = arrayOf(
            """detector_plugin startAntitheftAlarm {"durationInSeconds":1,"antitheftAudioPath":"file:///siren.mp3"}""",
            "accelerometer 0 0 9.8",
            "accelerometer 4 3 9.8",
            "wait 200",
    )

    private fun detected(type: String) = "detector_plugin: onEvent {event=true, type=$type}"

    private fun steps(vararg lines: String) = lines.forEach { phone.step(it) }

    private val sensors = phone.app.getSystemService(SensorManager::class.java)

    /**
     * This runs after every test, even one that never started the clap detector; a stop with
     * nothing running still answers success.
     */
    @After
    fun stopMicrophone() = phone.step("detector_plugin stopClapDetector")

    @Test
    fun clapAlarmSoundsVibratesAndLightsTheTorchForItsDuration() {
        steps(
            """detector_plugin startClapDetector {"durationInSeconds":1,"clapAudioPath":"file:///clap.mp3","enableFlash":true,"enableVibration":true}""",
            "mic 30000",
            "wait 400",
        )
        assertTrue(detected("clap") in phone.said)
        assertEquals("file:///clap.mp3 playing", phone.sound())
        assertTrue(phone.torch())
        // A one-second alarm is expected to give one 1500 ms vibration step.
        assertEquals("1500 ms [1500]", phone.vibration())
        steps("mic 0", "wait 1500")
        // Once the mic is silent and 1.5 s have passed, the player is expected paused rather than
        // released, and the torch off.
        assertEquals("file:///clap.mp3 paused", phone.sound())
        assertFalse(phone.torch())
    }

    @Test
    fun stopClapDetectorEndsTheAlarm() {
        steps(
            """detector_plugin startClapDetector {"durationInSeconds":5,"clapAudioPath":"file:///clap.mp3"}""",
            "mic 30000",
            "wait 400",
            "detector_plugin stopClapDetector",
            "wait 100",
        )
        assertTrue(stopped in phone.said)
        assertEquals("none", phone.sound())
    }

    @Test
    fun pocketAlarmSoundsWhenThePhoneLeavesThePocket() {
        steps(*pocketAlarm)
        assertTrue(detected("pocket") in phone.said)
        assertEquals("file:///pocket.mp3 playing", phone.sound())
    }

    @Test
    fun stopPocketDetectorEndsTheAlarmAndTheListening() {
        steps(*pocketAlarm, "detector_plugin stopPocketDetector", "wait 100")
        assertTrue(stopped in phone.said)
        assertEquals("none", phone.sound())
        val players = phone.players.size
        steps("proximity 0", "proximity 5", "wait 200")
        // The same player count after another near-far shows that the proximity listener is gone.
        assertEquals(players, phone.players.size)
    }

    @Test
    fun antitheftAlarmSoundsWhenThePhoneMoves() {
        steps(*motionAlarm)
        assertTrue(detected("motion") in phone.said)
        assertEquals("file:///siren.mp3 playing", phone.sound())
    }

    @Test
    fun stopAntitheftAlarmEndsTheAlarmAndTheListening() {
        steps(*motionAlarm, "detector_plugin stopAntitheftAlarm")
        assertEquals("none", phone.sound())
        // No sensor listener should be left registered after the stop.
        assertTrue(shadowOf(sensors).listeners.isEmpty())
    }

    @Test
    fun playFlashlightLightsTheTorchForTenSeconds() {
        steps("""detector_plugin playFlashlight {"flashType":0}""", "wait 300")
        assertTrue(phone.torch())
        // 11 s is past the ten seconds, so the torch is expected off.
        phone.waitMs(11_000)
        assertFalse(phone.torch())
    }

    @Test
    fun playVibrateVibratesThePatternOfItsType() {
        steps("""detector_plugin playVibrate {"vibrationType":2}""")
        // Type 2 is steps of 500 ms; the ten seconds that playVibrate sets give 20 of them, 10000
        // ms in all.
        assertEquals("10000 ms ${List(20) { 500 }}", phone.vibration())
    }

    @Test
    fun updateSoundSettingPreparesThePlayerOfItsType() {
        steps("""detector_plugin updateSoundSetting {"type":"pocket","pocketAudioPath":"file:///bell.mp3"}""")
        // The sound is expected prepared but not started.
        assertEquals("file:///bell.mp3 ready", phone.sound())
    }

    @Test
    fun handledMethodsReplyAndAnyOtherIsNotImplemented() {
        assertEquals("success", phone.call("detector_plugin", "stopClapDetector", null)?.method)
        assertEquals("notImplemented", phone.call("detector_plugin", "selfDestruct", null)?.method)
    }

    @Test
    fun theDetectorAttachesOnAPhoneWithoutAProximitySensor() {
        // Removes proximity and attaches a second DetectorPlugin; calls must still succeed without
        // that sensor.
        shadowOf(sensors).removeSensor(sensors.getDefaultSensor(Sensor.TYPE_PROXIMITY))
        phone.activity.flutterEngine.plugins.add(DetectorPlugin())
        assertEquals("success", phone.call("detector_plugin", "stopPocketDetector", null)?.method)
    }

    @Test
    fun destroyingTheScreenStopsTheDetectorsAndTheirEvents() {
        // Pocket alarm running and antitheft listening, with no audio path given for it, when the
        // activity is destroyed.
        steps(*pocketAlarm, """detector_plugin startAntitheftAlarm {"durationInSeconds":1}""")
        phone.screen.destroy()
        phone.waitMs(100)
        assertEquals("none", phone.sound())
        assertTrue(shadowOf(sensors).listeners.isEmpty())
        // Emitted straight onto the bus after destroy: the event must not reach Dart.
        runBlocking { EventBusHolder.bus.emitEvent(mapOf("event" to true, "type" to "clap")) }
        phone.waitMs(100)
        assertFalse(detected("clap") in phone.said)
    }

    @Test
    fun configureKeepsMissingKeysAndAUserTriggeredUpdateForcesTenSeconds() {
        // The same instance the plugin uses, built with this test's app after Phone's init cleared
        // the old one.
        val settings = SoundDetector.getInstance(phone.app)
        steps("""detector_plugin updateSoundSetting {"durationInSeconds":3,"sensitivity":1}""")
        steps("""detector_plugin updateSoundSetting {"volume":1}""")
        // A second update carrying only volume keeps the duration from the first. Sensitivity 1 is
        // expected to mean a 20000 threshold and a 3000 ms window.
        assertEquals(3L, settings.duration)
        assertEquals(20000, settings.clapThreshold)
        assertEquals(3000, settings.clapWindow)
        steps("""detector_plugin playVibrate {"durationInSeconds":3}""")
        // playVibrate sets ten seconds even though 3 is given.
        assertEquals(10L, settings.duration)
    }

    @Test
    fun flashlightOfAnotherTypeBlinksAndEndsDark() {
        steps("""detector_plugin playFlashlight {"flashType":2}""", "wait 4500")
        // Since look says only changes, each "torch on" is one blink, so 4.5 s of flash type 2
        // gives ten blinks.
        assertEquals(10, phone.said.count { it == "torch on" })
        assertFalse(phone.torch())
    }

    @Test
    fun aNewBlinkTakesOverFromTheOneItStops() {
        steps("""detector_plugin playFlashlight {"flashType":1}""", "wait 300")
        steps("""detector_plugin playFlashlight {"flashType":1}""", "wait 100")
        // The second blink starts 300 ms into the first. 200 ms later the torch is still expected
        // on, so nothing left from the first blink turns it off.
        assertTrue(phone.torch())
        phone.waitMs(200)
        assertTrue(phone.torch())
    }

    @Test
    fun vibrationPatternIsScaledByTheDurationAndSkippedWhenEmpty() {
        steps(
            """detector_plugin startPocketDetector {"durationInSeconds":5,"vibrationType":2,"enableVibration":true}""",
            "proximity 0",
            "proximity 5",
            "wait 200",
        )
        // Scaled to the five-second duration, the pattern is 10 steps of 500 ms.
        assertEquals("5000 ms ${List(10) { 500 }}", phone.vibration())
        steps(
            "detector_plugin stopPocketDetector",
            """detector_plugin startPocketDetector {"durationInSeconds":0,"pocketAudioPath":"file:///pocket.mp3"}""",
            "proximity 0",
            "proximity 5",
            "wait 200",
        )
        // A zero duration gives no vibration at all, and the sound is already paused by the time
        // of the check.
        assertEquals("off", phone.vibration())
        assertEquals("file:///pocket.mp3 paused", phone.sound())
    }

    @Test
    fun pocketAlarmsOnlyOnNearThenFarAndNotAgainWithinTheCooldown() {
        steps(
            """detector_plugin startPocketDetector {"durationInSeconds":1,"pocketAudioPath":"file:///pocket.mp3"}""",
            "proximity 5",
            "proximity 5",
            "proximity 0",
            "wait 200",
        )
        // Far, far, then near: no near-to-far move yet, so there is no alarm.
        assertFalse(detected("pocket") in phone.said)
        steps("proximity 5", "wait 200")
        val players = phone.players.size
        steps("proximity 0", "proximity 5", "wait 200")
        // A second near-far within the cooldown creates no new player.
        assertEquals(players, phone.players.size)
    }

    @Test
    fun clapNeedsLoudPeaksCloseTogether() {
        steps(
            """detector_plugin startClapDetector {"durationInSeconds":1,"sensitivity":0}""",
            "mic 26000",
            "wait 300",
        )
        // Each single loud peak stands alone, 1300 ms from the next, so no clap is expected.
        repeat(3) { steps("mic 30000", "mic 0", "wait 1300") }
        assertFalse(detected("clap") in phone.said)
        // Three peaks 100 ms apart do count as a clap; the test expects the negative ones to count
        // as loud too.
        listOf(30000, -30000, -30000).forEach { steps("mic $it", "mic 0", "wait 100") }
        assertTrue(detected("clap") in phone.said)
    }
}

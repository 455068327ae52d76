/*
 * Process-wide; Phone's init clears its last event before each test.
 */
package app.sensors

/** The one EventBus that the detectors emit on and DetectorPlugin forwards to the Flutter side. */
object EventBusHolder {
    val bus = EventBus()
}

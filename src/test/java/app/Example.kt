/*
 * Prints each non-blank step before running it, so the output reads as a transcript of inputs and
 * replies.
 */
package app

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start: MainActivity under Robolectric, driven by the steps in the file that -Dsteps
 * names (example.steps when none is given), or by the steps that -Dsteps itself holds, split by ';'.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val steps = System.getProperty("steps") ?: "example.steps"
        val phone = Phone()
        // A value naming an existing file is read by lines; any other value, such as "mic
        // 30000;wait 400", becomes two steps.
        val lines = if (File(steps).isFile) File(steps).readLines() else steps.split(";")
        lines.forEach {
            if (it.isNotBlank()) println("> ${it.trim()}")
            phone.step(it)
        }
    }
}

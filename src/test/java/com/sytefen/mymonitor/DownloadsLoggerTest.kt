/*
 * Tests DownloadsLogger through the MediaStore Downloads collection. Starting the app writes a
 * line stamped to the millisecond. A log deleted behind the logger's back is made again on the
 * next write. Lines logged before init leave no trace.
 */
package com.sytefen.mymonitor

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class DownloadsLoggerTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun appStartWritesATimestampedLineToTheLogInDownloads() {
        // single() also checks that exactly one Downloads entry exists.
        val (_, path, lines) = app.downloadEntries().single()
        assertTrue(path, path.startsWith("Download/MyMonitor"))
        // The stamp is the date, then the time with milliseconds, then two spaces before the
        // message.
        assertTrue(lines.toString(), lines.any { it.matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}  App started")) })
        assertEquals("Downloads/MyMonitor/MyMonitor.log", DownloadsLogger.locationHint())
    }

    @Test
    fun aVanishedLogIsCreatedAgain() {
        app.contentResolver.delete(app.downloadEntries().single().first, null, null)
        DownloadsLogger.log("after")
        // Only the new line is there, so the recreated file starts empty; substringAfter strips
        // the stamp.
        assertEquals(listOf("after"), app.downloadEntries().single().third.map { it.substringAfter("  ") })
    }

    /** Its own instrumented packages give it a fresh sandbox, where the logger was never set up. */
    @Test
    @Config(application = Application::class, instrumentedPackages = ["com.sytefen.mymonitor"])
    fun nothingIsWrittenBeforeInit() {
        DownloadsLogger.log("early")
        DownloadsLogger.init(app)
        DownloadsLogger.log("late")
        // "early" is absent, so a log call before init writes nothing, not even once init has run.
        assertEquals(listOf("late"), app.downloadEntries().single().third.map { it.substringAfter("  ") })
    }
}

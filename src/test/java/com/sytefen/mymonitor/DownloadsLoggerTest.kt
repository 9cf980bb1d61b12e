package com.sytefen.mymonitor

import android.app.Application
import android.content.ContentUris
import android.net.Uri
import android.provider.MediaStore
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
    private val downloads = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)

    /** Each entry in Downloads: its uri, relative path and lines. */
    private fun entries(): List<Triple<Uri, String, List<String>>> {
        val found = mutableListOf<Triple<Uri, String, List<String>>>()
        val columns = arrayOf(MediaStore.Downloads._ID, MediaStore.Downloads.RELATIVE_PATH)
        app.contentResolver.query(downloads, columns, null, null, null)!!.use { cursor ->
            while (cursor.moveToNext()) {
                val uri = ContentUris.withAppendedId(downloads, cursor.getLong(0))
                found += Triple(uri, cursor.getString(1), app.contentResolver.openInputStream(uri)!!.bufferedReader().readLines())
            }
        }
        return found
    }

    @Test
    fun appStartWritesATimestampedLineToTheLogInDownloads() {
        val (_, path, lines) = entries().single()
        assertTrue(path, path.startsWith("Download/MyMonitor"))
        assertTrue(lines.toString(), lines.any { it.matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}  App started")) })
        assertEquals("Downloads/MyMonitor/MyMonitor.log", DownloadsLogger.locationHint())
    }

    @Test
    fun aVanishedLogIsCreatedAgain() {
        app.contentResolver.delete(entries().single().first, null, null)
        DownloadsLogger.log("after")
        assertEquals(listOf("after"), entries().single().third.map { it.substringAfter("  ") })
    }

    /** Its own instrumented packages give it a fresh sandbox, where the logger was never set up. */
    @Test
    @Config(application = Application::class, instrumentedPackages = ["com.sytefen.mymonitor"])
    fun nothingIsWrittenBeforeInit() {
        DownloadsLogger.log("early")
        DownloadsLogger.init(app)
        DownloadsLogger.log("late")
        assertEquals(listOf("late"), entries().single().third.map { it.substringAfter("  ") })
    }
}

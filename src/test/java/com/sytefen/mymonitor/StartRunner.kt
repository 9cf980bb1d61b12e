/*
 * Runs one scripted scenario and prints the outcome. Calls from a pipe-separated file fill the
 * call log, and notifications from another file go to the listener. A launch then shows and speaks
 * the result, and the Downloads log is printed. The file paths come from the calls and
 * notifications system properties, with defaults under stubs.
 */
package com.sytefen.mymonitor

import android.speech.tts.TextToSpeech
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The start: plays the phone and the user around the app and prints what the user sees and
 * hears. Kept out of the normal test run; see the README for its command and files.
 */
@RunWith(RobolectricTestRunner::class)
class StartRunner {

    /**
     * Blank lines and lines starting with # are skipped. Every other line is split on |, and the
     * loops in start take its first four fields, so each row needs at least four.
     */
    private fun rows(property: String, default: String) =
        File(System.getProperty(property) ?: default).readLines()
            .filter { it.isNotBlank() && !it.startsWith("#") }
            .map { it.split("|") }

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        installCallLog()
        // Fields are number, name, type and time; type is a CallLog.Calls type code, and time is
        // in epoch milliseconds.
        for ((number, name, type, time) in rows("calls", "stubs/calls.txt")) {
            addCall(app, number, name, type.toInt(), time.toLong())
        }
        grantAll(app)
        // The user opens the app once, as when granting notification access.
        launchMain().first.finish()

        val listener = Robolectric.setupService(MissedCallListenerService::class.java)
        // Fields are package, title, text and post time, which becomes the stored call time.
        for ((pkg, title, text, time) in rows("notifications", "stubs/notifications.txt")) {
            listener.onNotificationPosted(posted(app, pkg, title, text, time.toLong()))
        }
        listener.awaitWrites()

        // The notifications are stored by now, so this launch loads both final calls and creates
        // the engine.
        val (activity, tts) = launchMain()
        // The engine's part: it reports that it is ready.
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        waitUntil { activity.isFinishing }

        println("== WhatsApp line ==\n" + activity.line(R.id.last_call_text))
        println("== Phone line ==\n" + activity.line(R.id.last_system_call_text))
        println("== Spoken ==\n" + shadowOf(tts).lastSpokenText)
        println("== Activity finished after speaking: ${activity.isFinishing}")
        println("== Log file, " + DownloadsLogger.locationHint() + " ==")
        // Prints every line of every Downloads entry, the app's log included.
        app.downloadEntries().forEach { (_, _, lines) -> lines.forEach(::println) }
    }
}

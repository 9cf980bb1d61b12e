package com.sytefen.mymonitor

import android.Manifest
import android.app.Application
import android.os.Looper
import android.provider.Settings
import android.speech.tts.TextToSpeech
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** Runs the main looper until [done] holds; fails after five seconds. */
fun waitUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** What the user does on the phone: grants the call-log permissions and notification access. */
fun grantAll(app: Application) {
    shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS)
    Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", app.packageName)
}

/**
 * Launches MainActivity and waits until its view model has loaded both calls, which is when it
 * creates its TextToSpeech engine; returns the activity and that engine.
 */
fun launchMain(): Pair<MainActivity, TextToSpeech> {
    val before = ShadowTextToSpeech.getLastTextToSpeechInstance()
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    waitUntil { ShadowTextToSpeech.getLastTextToSpeechInstance().let { it != null && it !== before } }
    return activity to ShadowTextToSpeech.getLastTextToSpeechInstance()
}

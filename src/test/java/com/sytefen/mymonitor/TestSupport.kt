/*
 * Helpers that play the phone and the user for the Robolectric tests: granting access, installing
 * and filling the call log, posting notifications and launching MainActivity until it has loaded.
 * Waiting goes through waitUntil, which runs the main looper between checks, so work that
 * coroutines and observers post to the main thread gets done. The readers at the end pull back the
 * displayed lines, the expected line text and the Downloads files.
 */
package com.sytefen.mymonitor

import android.Manifest
import android.app.Application
import android.app.Notification
import android.content.ContentUris
import android.content.ContentValues
import android.net.Uri
import android.os.Looper
import android.os.Process
import android.provider.CallLog
import android.provider.MediaStore
import android.provider.Settings
import android.service.notification.StatusBarNotification
import android.speech.tts.TextToSpeech
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import stubs.CallLogProvider
import java.text.SimpleDateFormat
import java.util.Locale

/** Runs the main looper until [done] holds; fails after five seconds. */
fun waitUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!done()) {
        // The deadline is checked only while done is false, so a condition that already holds
        // returns at once.
        check(System.currentTimeMillis() < end) { "timed out" }
        // Idling runs the tasks queued on the main looper; the sleep gives IO-thread work time to
        // post more.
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
 * Opens MainActivity. Lifecycle 2.4's AndroidViewModelFactory keeps the first Application it is
 * given in a static field; on a phone there is one per process, but Robolectric makes a new one
 * for each test, so the field is emptied first.
 */
fun openMain(): MainActivity {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance")
        .apply { isAccessible = true }.set(null, null)
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/**
 * Launches MainActivity and waits until its view model has loaded both calls, which is when it
 * creates its TextToSpeech engine; returns the activity and that engine.
 */
fun launchMain(): Pair<MainActivity, TextToSpeech> {
    val before = ShadowTextToSpeech.getLastTextToSpeechInstance()
    val activity = openMain()
    // The new engine is told apart from the one before by identity, since the shadow still reports
    // the last instance from an earlier launch.
    waitUntil { ShadowTextToSpeech.getLastTextToSpeechInstance().let { it != null && it !== before } }
    return activity to ShadowTextToSpeech.getLastTextToSpeechInstance()
}

/** Installs the call-log stand-in, as the phone has its own call-log provider. */
fun installCallLog() {
    // Registers the provider under the real call-log authority, so CallLog.Calls.CONTENT_URI
    // resolves to it.
    Robolectric.setupContentProvider(CallLogProvider::class.java, CallLog.AUTHORITY)
}

/** Adds a call to the call log, as the phone does when a call ends. */
fun addCall(app: Application, number: String, name: String, type: Int, time: Long) {
    app.contentResolver.insert(CallLog.Calls.CONTENT_URI, ContentValues().apply {
        put(CallLog.Calls.NUMBER, number)
        // An empty name is stored as is; the fetcher treats a blank name as missing and shows the
        // number.
        put(CallLog.Calls.CACHED_NAME, name)
        put(CallLog.Calls.TYPE, type)
        put(CallLog.Calls.DATE, time)
    })
}

/** A notification as the system hands it to a notification listener. */
fun posted(app: Application, pkg: String, title: String, text: String, time: Long): StatusBarNotification {
    // setContentTitle and setContentText fill the EXTRA_TITLE and EXTRA_TEXT extras the service
    // reads.
    val notification = Notification.Builder(app, "calls").setContentTitle(title).setContentText(text).build()
    // Package and op package are both pkg, with id 1, no tag, and uid and pid 0; time becomes
    // postTime, which the service stores as the call time.
    return StatusBarNotification(pkg, pkg, 1, null, 0, 0, notification, Process.myUserHandle(), null, time)
}

/** Waits for the store writes that the listener has started. */
fun MissedCallListenerService.awaitWrites() = runBlocking {
    // Joins the scope's current child jobs, so writes started by onNotificationPosted finish; jobs
    // launched after this point are not waited for.
    scope.coroutineContext.job.children.forEach { it.join() }
}

/** The text of one of the main screen's lines. */
fun MainActivity.line(id: Int) = findViewById<TextView>(id).text.toString()

/** A filled screen line as the user should see it: title, then who, date and time. */
fun Application.screenLine(title: Int, who: String, time: Long) =
    getString(title) + "\n$who " + SimpleDateFormat("dd MMM yyyy HH:mm", Locale.getDefault()).format(time)

/** Each entry in Downloads: its uri, relative path and lines. */
fun Application.downloadEntries(): List<Triple<Uri, String, List<String>>> {
    val downloads = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
    val columns = arrayOf(MediaStore.Downloads._ID, MediaStore.Downloads.RELATIVE_PATH)
    val found = mutableListOf<Triple<Uri, String, List<String>>>()
    contentResolver.query(downloads, columns, null, null, null)!!.use { cursor ->
        while (cursor.moveToNext()) {
            val uri = ContentUris.withAppendedId(downloads, cursor.getLong(0))
            // Each entry is opened and read whole, so the lines are the file's contents at this
            // moment.
            found += Triple(uri, cursor.getString(1), contentResolver.openInputStream(uri)!!.bufferedReader().readLines())
        }
    }
    return found
}

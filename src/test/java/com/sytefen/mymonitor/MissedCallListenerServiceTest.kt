/*
 * Posts three notifications straight to the listener service, then checks through a fresh
 * MainActivity that only the WhatsApp one with a missed-call text was stored.
 */
package com.sytefen.mymonitor

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MissedCallListenerServiceTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun onlyAWhatsAppMissedCallShowsOnTheNextLaunch() {
        grantAll(app)
        // Opened once before the listener receives anything, as a user does when granting access.
        launchMain()
        val listener = Robolectric.setupService(MissedCallListenerService::class.java)
        val time = System.currentTimeMillis()
        listener.onNotificationPosted(posted(app, "com.whatsapp", "Dave", "Missed video call", time))
        // Newer, but from another app, or without a missed-call keyword: both are left alone.
        listener.onNotificationPosted(posted(app, "com.example.chat", "Frank", "Missed voice call", time + 1000))
        listener.onNotificationPosted(posted(app, "com.whatsapp", "Erin", "Hello there", time + 2000))
        // Waits for the store writes the listener launched, so the next launch reads their final
        // result.
        listener.awaitWrites()

        val activity = launchMain().first
        waitUntil { activity.line(R.id.last_call_text) == app.screenLine(R.string.last_missed_call_whatsapp_title, "Dave", time) }
    }
}

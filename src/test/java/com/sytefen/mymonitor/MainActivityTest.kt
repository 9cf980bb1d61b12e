/*
 * Drives MainActivity under Robolectric and checks what its two screen lines show with and without
 * stored WhatsApp and call-log missed calls. It also covers how the phone line follows call-log
 * inserts, the call-log permission request and its two answers, the notification-access settings
 * round trip, and the one phrase spoken before the activity finishes. Each test sets up the phone
 * state first (permissions, the call-log provider, stored calls) and then launches, because the
 * activity reads that state as it starts.
 */
package com.sytefen.mymonitor

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.CallLog
import android.provider.Settings
import android.speech.tts.TextToSpeech
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.TimeZone
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Taken once, so every time in a test is measured from the same instant.
     */
    private val now = System.currentTimeMillis()
    private val day = TimeUnit.DAYS.toMillis(1)

    @Test
    fun mainScreenShowsEmptyStatesThenTheStoredWhatsAppCall() {
        grantAll(app)
        // launchMain returns only after both calls have loaded, so the empty states can be read at
        // once.
        val first = launchMain().first
        assertEquals(app.getString(R.string.no_new_missed_whatsapp_calls), first.line(R.id.last_call_text))
        assertEquals(app.getString(R.string.no_new_missed_phone_calls), first.line(R.id.last_system_call_text))

        // Stored after the first launch; the second launch reads it, and waitUntil covers the time
        // the view model needs to load.
        runBlocking { MissedCallStore.onMissedCallDetected(app, "Anna", now) }
        val second = launchMain().first
        waitUntil { second.line(R.id.last_call_text) == app.screenLine(R.string.last_missed_call_whatsapp_title, "Anna", now) }
    }

    @Test
    fun phoneLineShowsTheNewestMissedCallAndFollowsTheCallLog() {
        installCallLog()
        grantAll(app)
        // Anna's call is missed but older, so the nameless call one minute before now is the
        // newest missed one.
        addCall(app, "+15550001", "Anna", CallLog.Calls.MISSED_TYPE, now - 120_000)
        addCall(app, "+15550002", "", CallLog.Calls.MISSED_TYPE, now - 60_000)
        addCall(app, "+15550003", "Bob", CallLog.Calls.INCOMING_TYPE, now)
        val activity = launchMain().first
        // Without a cached name the number stands for the caller; an incoming call is no missed call.
        waitUntil { activity.line(R.id.last_system_call_text) == app.screenLine(R.string.last_missed_call_phone_title, "+15550002", now - 60_000) }

        // The provider's insert notifies the call-log URI, which the activity observes, so the
        // line updates without a relaunch.
        addCall(app, "+15550004", "Carl", CallLog.Calls.MISSED_TYPE, now + 1000)
        waitUntil { activity.line(R.id.last_system_call_text) == app.screenLine(R.string.last_missed_call_phone_title, "Carl", now + 1000) }
    }

    @Test
    fun callLogPermissionsAreRequestedThenDeniedOrGranted() {
        installCallLog()
        addCall(app, "+15550001", "Anna", CallLog.Calls.MISSED_TYPE, now)
        // Notification access is set but no call-log permission, so the launch asks for both
        // permissions.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", app.packageName)
        val activity = launchMain().first
        val request = shadowOf(activity).lastRequestedPermission
        val permissions = arrayOf(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS)
        // The results below must be passed back with this same code 1001.
        assertEquals(1001, request.requestCode)
        assertEquals(permissions.toList(), request.requestedPermissions.toList())
        // The call log is not read without the permission.
        assertEquals(app.getString(R.string.no_new_missed_phone_calls), activity.line(R.id.last_system_call_text))
        // A lambda, so each check reads the observers registered at that moment.
        val observers = { shadowOf(activity.contentResolver).getContentObservers(CallLog.Calls.CONTENT_URI) }

        val denied = PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(1001, permissions, intArrayOf(denied, denied))
        assertEquals("Permissions denied. Cannot read missed calls.", ShadowToast.getTextOfLatestToast())
        // After a denial no observer is registered on the call log.
        assertTrue(observers().isEmpty())

        // The shadow grants before the result arrives, as the system would have, so the activity's
        // own check passes.
        shadowOf(app).grantPermissions(*permissions)
        val granted = PackageManager.PERMISSION_GRANTED
        activity.onRequestPermissionsResult(1001, permissions, intArrayOf(granted, granted))
        // Granting registers exactly one observer, not one per answer.
        assertEquals(1, observers().size)
    }

    @Test
    fun notificationAccessSettingsOpenThenToastOrScreen() {
        // Neither permissions nor notification access are set, so the activity opens the listener
        // settings for a result.
        val refused = openMain()
        val settings = shadowOf(refused).nextStartedActivityForResult.intent
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", settings.action)
        // Opened in this task: in a new one its result would come back at once, before the user chose.
        assertEquals(0, settings.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        shadowOf(refused).receiveResult(settings, Activity.RESULT_CANCELED, null)
        assertEquals(app.getString(R.string.notification_access_disabled), ShadowToast.getTextOfLatestToast())
        // After a refusal the WhatsApp line stays empty instead of showing its empty-state text.
        assertEquals("", refused.line(R.id.last_call_text))

        val allowed = openMain()
        val again = shadowOf(allowed).nextStartedActivityForResult.intent
        // Access is switched on before the result arrives, as when the user enables it in
        // settings; the line then shows its empty state.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", app.packageName)
        shadowOf(allowed).receiveResult(again, Activity.RESULT_OK, null)
        waitUntil { allowed.line(R.id.last_call_text) == app.getString(R.string.no_new_missed_whatsapp_calls) }
    }

    @Test
    fun speaksOnePhraseNewestFirstThenFinishes() {
        // Fixes the default time zone so the day-based wording does not depend on where the test
        // runs.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        installCallLog()
        grantAll(app)
        // Each call launches anew, reports the engine ready, waits until the activity finishes
        // after speaking, and returns the last text spoken.
        val spoken = {
            val (activity, tts) = launchMain()
            shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
            waitUntil { activity.isFinishing }
            shadowOf(tts).lastSpokenText
        }
        fun phone(who: String, whenText: Int) = app.getString(R.string.last_missed_call_phone_tts, who, app.getString(whenText))
        fun whatsApp(who: String, whenText: Int) = app.getString(R.string.last_missed_call_whatsapp_tts, who, app.getString(whenText))

        addCall(app, "+15550001", "Anna", CallLog.Calls.MISSED_TYPE, now - 14 * day)
        // With only a phone call two weeks back, the phrase is the phone part in the
        // more-than-a-week wording, then the no-WhatsApp sentence.
        assertEquals(phone("Anna", R.string.date_more_than_a_week) + " " + app.getString(R.string.no_new_missed_whatsapp_calls), spoken())

        addCall(app, "+15550002", "Bob", CallLog.Calls.MISSED_TYPE, now - 7 * day)
        runBlocking { MissedCallStore.onMissedCallDetected(app, "Carl", now - day) }
        // Bob at exactly seven days back counts as last week and replaces Anna as the newest phone
        // call. Carl's WhatsApp call one day back is newer, so it is spoken first.
        assertEquals(whatsApp("Carl", R.string.date_yesterday) + " " + phone("Bob", R.string.date_last_week), spoken())

        // A time ahead of now counts as this week.
        addCall(app, "+15550003", "Dana", CallLog.Calls.MISSED_TYPE, now)
        runBlocking { MissedCallStore.onMissedCallDetected(app, "Emil", now + 30 * day) }
        // Dana's call at now reads as today. Emil is newer than Carl, so he replaces him and is
        // spoken first.
        assertEquals(whatsApp("Emil", R.string.date_this_week) + " " + phone("Dana", R.string.date_today), spoken())
    }
}

package com.sytefen.mymonitor

import android.widget.TextView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.text.SimpleDateFormat
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun MainActivity.line(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun mainScreenShowsEmptyStatesThenTheStoredWhatsAppCall() {
        grantAll(app)
        val first = launchMain().first
        waitUntil { first.line(R.id.last_call_text).isNotEmpty() && first.line(R.id.last_system_call_text).isNotEmpty() }
        assertEquals(app.getString(R.string.no_new_missed_whatsapp_calls), first.line(R.id.last_call_text))
        assertEquals(app.getString(R.string.no_new_missed_phone_calls), first.line(R.id.last_system_call_text))

        val time = 1_700_000_000_000L
        runBlocking { MissedCallStore.onMissedCallDetected(app, "Anna", time) }
        val second = launchMain().first
        val expected = app.getString(R.string.last_missed_call_whatsapp_title) + "\nAnna " +
            SimpleDateFormat("dd MMM yyyy HH:mm", Locale.getDefault()).format(time)
        waitUntil { second.line(R.id.last_call_text) == expected }
    }
}

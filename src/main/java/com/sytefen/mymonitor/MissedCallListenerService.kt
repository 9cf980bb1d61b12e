/*
 * Watches posted notifications and picks out WhatsApp ones whose text contains any keyword from
 * the missed_keywords array. For each match it hands the title and post time to MissedCallStore on
 * a background IO scope. The scope outlives single callbacks and is cancelled in onDestroy.
 */
package com.sytefen.mymonitor

import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The notification listener that MainActivity asks access for: a WhatsApp notification whose
 * text holds a missed-call keyword is stored as the last WhatsApp missed call.
 */
class MissedCallListenerService : NotificationListenerService() {

    /** Internal so that tests can wait for the writes it has started. */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        if (sbn.packageName != "com.whatsapp") return
        val extras = sbn.notification.extras
        // A notification without body text is ignored.
        val text = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() ?: return
        val keywords = resources.getStringArray(R.array.missed_keywords)
        // A single keyword found anywhere in the text, in any case, is enough.
        if (keywords.none { text.contains(it, ignoreCase = true) }) return
        // A missing title gives an empty caller name rather than skipping the call.
        val who = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty()
        // The store keeps the call only when it is newer than the stored one.
        scope.launch {
            MissedCallStore.onMissedCallDetected(applicationContext, who, sbn.postTime)
        }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}

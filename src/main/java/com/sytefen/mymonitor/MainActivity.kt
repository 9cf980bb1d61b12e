/*
 * Activity that shows the latest missed WhatsApp call and the latest missed phone call in two text
 * views. onCreate asks for call-log and contacts permissions, registers a CallLogObserver on the
 * call log once both are held, and checks notification listener access, sending the user to system
 * settings when it is off. Once access is confirmed, startObservingOnce collects three view-model
 * flows while the activity is at least STARTED: two feed the UI update methods and one closes the
 * task. The observer is unregistered in onDestroy.
 */
package com.sytefen.mymonitor

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.CallLog
import android.provider.Settings
import android.util.Log
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import unnamed.CallLogObserver

class MainActivity : AppCompatActivity() {

    private lateinit var lastCallTextView: TextView
    private lateinit var lastSystemCallTextView: TextView
    private val viewModel: MainViewModel by viewModels()
    /**
     * Both the settings-return callback and ensureNotificationAccess can reach startObservingOnce,
     * so this flag keeps the collectors from being launched twice.
     */
    private var collectorsStarted = false
    /**
     * Stays null until both permissions are held; startCallLogObservationIfNeeded uses it as an
     * already-registered check, and onDestroy clears it again.
     */
    private var callLogObserver: CallLogObserver? = null

    // Reused formatters (created on first use)
    private val dateFormatter by lazy { SimpleDateFormat("dd MMM yyyy", Locale.getDefault()) }
    private val timeFormatter by lazy { SimpleDateFormat("HH:mm", Locale.getDefault()) }

    // Notification access launcher
    private val notificationAccessLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // When user returns: if access granted -> start observing
            if (isNotificationAccessEnabled()) {
                startObservingOnce()
            } else {
                Toast.makeText(this, getString(R.string.notification_access_disabled), Toast.LENGTH_LONG).show()
            }
        }

    private fun startObservingOnce() {
        if (!collectorsStarted) {
            collectorsStarted = true
            lifecycleScope.launch {
                // repeatOnLifecycle cancels all three child collectors when the activity drops
                // below STARTED and relaunches them on return, so the text views are only written
                // while visible.
                repeatOnLifecycle(Lifecycle.State.STARTED) {
                    launch {
                        viewModel.lastMissedCall.collect { missedCall -> updateLastWhatsAppCallUI(missedCall) }
                    }
                    launch {
                        viewModel.lastSystemMissedCall.collect { missedCall -> updateLastSystemCallUI(missedCall) }
                    }
                    launch {
                        // Any emission ends the activity and removes its task; the emitted value
                        // is ignored.
                        viewModel.requestAppExit.collect {
                            finishAndRemoveTask()
                        }
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        lastCallTextView = findViewById(R.id.last_call_text)
        lastSystemCallTextView = findViewById(R.id.last_system_call_text)

        // The permission request is asynchronous and its answer arrives in
        // onRequestPermissionsResult, so the check below only succeeds when both permissions were
        // already granted before this launch.
        checkAndRequestPermissions()

        if (hasCallLogAndContactsPermission()) {
            startCallLogObservationIfNeeded()
        }
        ensureNotificationAccess()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 1001 is the request code passed in checkAndRequestPermissions.
        if (requestCode == 1001) {
            // grantResults covers only what was requested, so the extra check confirms both
            // permissions are held. For example, if READ_CONTACTS was already granted, only
            // READ_CALL_LOG is requested, grantResults has one entry, and
            // hasCallLogAndContactsPermission confirms the other.
            if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
                && hasCallLogAndContactsPermission()) {
                startCallLogObservationIfNeeded()
            } else {
                Toast.makeText(this, "Permissions denied. Cannot read missed calls.", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun startCallLogObservationIfNeeded() {
        // Returning early keeps a second observer from being registered when both onCreate and the
        // permission result reach this point.
        if (callLogObserver != null) return
        if (!hasCallLogAndContactsPermission()) return
        // Registered with notifyForDescendants set to true, so changes to any URI under the calls
        // content URI also notify the observer.
        callLogObserver = CallLogObserver(applicationContext).also { observer ->
            contentResolver.registerContentObserver(CallLog.Calls.CONTENT_URI, true, observer)
        }
    }

    private fun checkAndRequestPermissions() {
        // Only missing permissions are added; if both are already held the list stays empty and no
        // dialog is shown.
        val permissions = mutableListOf<String>()
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG)
            != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_CALL_LOG)
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
            != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_CONTACTS)
        }
        if (permissions.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, permissions.toTypedArray(), 1001)
        }
    }

    // --- Notification Access handling ---
    private fun ensureNotificationAccess() {
        if (isNotificationAccessEnabled()) {
            startObservingOnce()
        } else {
            openNotificationAccessSettings()
        }
    }

    private fun hasCallLogAndContactsPermission(): Boolean {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
    }

    private fun openNotificationAccessSettings() {
        val intent = Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
        notificationAccessLauncher.launch(intent)
    }

    private fun updateLastWhatsAppCallUI(missedCall: MissedCallData?) {
        // A null call, a blank display string, or a timestamp of zero or below all fall back to
        // the placeholder text.
        if (missedCall == null || missedCall.display.isNullOrBlank() || missedCall.timestamp <= 0L) {
            lastCallTextView.text = getString(R.string.no_new_missed_whatsapp_calls)
        } else {
            // The timestamp is read as epoch milliseconds and formatted twice, so the line reads
            // title, newline, display text, then the date as day, short month and year, then the
            // 24-hour time.
            val dateString = dateFormatter.format(Date(missedCall.timestamp))
            val timeString = timeFormatter.format(Date(missedCall.timestamp))
            lastCallTextView.text =
                "${getString(R.string.last_missed_call_whatsapp_title)}\n${missedCall.display} ${dateString} ${timeString}"
        }
        Log.d("WhatsUpMonitor", "Updated UI - last missed WhatsApp call: ${lastCallTextView.text}")
        DownloadsLogger.log("MainActivity - Updated UI - last missed WhatsApp call: ${lastCallTextView.text}")
    }

    private fun updateLastSystemCallUI(displayCall: SystemMissedCall?) {
        // Uses the same fallback rules as the WhatsApp method, applied to displayNameOrNumber.
        if (displayCall == null || displayCall.displayNameOrNumber.isNullOrBlank() || displayCall.timestamp <= 0L) {
            lastSystemCallTextView.text = getString(R.string.no_new_missed_phone_calls)
        } else {
            val dateString = dateFormatter.format(Date(displayCall.timestamp))
            val timeString = timeFormatter.format(Date(displayCall.timestamp))
            lastSystemCallTextView.text =
                "${getString(R.string.last_missed_call_phone_title)}\n${displayCall.displayNameOrNumber} ${dateString} ${timeString}"
        }
        Log.d("WhatsUpMonitor", "Updated UI - last system missed call: ${lastSystemCallTextView.text}")
        DownloadsLogger.log("MainActivity - Updated UI - last system missed call: ${lastSystemCallTextView.text}")
    }

    private fun isNotificationAccessEnabled(): Boolean {
        // This secure setting holds the enabled listeners' flattened component names joined by
        // colons; a substring match on this app's package name counts as access granted, and a
        // null value counts as none.
        val flat = Settings.Secure.getString(contentResolver, "enabled_notification_listeners")
        return flat != null && flat.contains(packageName)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering here pairs with the registration in startCallLogObservationIfNeeded, so
        // the observer gets no further call-log changes once the activity is destroyed.
        callLogObserver?.let { contentResolver.unregisterContentObserver(it) }
        callLogObserver = null
    }
}

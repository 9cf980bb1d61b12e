/*
 * Asks the system call log for rows of the missed type, newest DATE first, and turns the first row
 * into a SystemMissedCall with a caller label and a time. The permission check comes first, so
 * without READ_CALL_LOG the query is never made.
 */
package com.sytefen.mymonitor

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CallLog
import androidx.core.content.ContextCompat

/**
 * timestamp is the call log's DATE column, in epoch milliseconds.
 */
data class SystemMissedCall(val displayNameOrNumber: String, val timestamp: Long)

/**
 * Reads the newest missed call from the system call log.
 */
object SystemMissedCallFetcher {

    /** Null when the call log holds no missed call, or when READ_CALL_LOG is not granted yet. */
    fun getLastMissedCall(context: Context): SystemMissedCall? {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG)
            != PackageManager.PERMISSION_GRANTED) {
            return null
        }
        val projection = arrayOf(CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER, CallLog.Calls.DATE)
        // A null cursor falls through to null, as an empty result does; use closes the cursor on
        // every path, the early return included.
        context.contentResolver.query(
            CallLog.Calls.CONTENT_URI,
            projection,
            "${CallLog.Calls.TYPE}=?",
            arrayOf(CallLog.Calls.MISSED_TYPE.toString()),
            "${CallLog.Calls.DATE} DESC"
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                // The cached contact name when the call log has one, else the number.
                val name = cursor.getString(0)
                // Indexes follow the projection's order: 0 name, 1 number, 2 date. A null number
                // gives an empty label.
                val who = if (name.isNullOrBlank()) cursor.getString(1).orEmpty() else name
                return SystemMissedCall(who, cursor.getLong(2))
            }
        }
        return null
    }
}

/*
 * Keeps the single most recent missed call, as display text plus timestamp, in the app's
 * preferences DataStore. Writes share one mutex, so a check-and-replace and a clear never
 * interleave. Reads come as a one-shot snapshot or as a deduplicated flow. Both treat a missing,
 * zero or empty value as no call. ensureInitialized wipes both keys once, guarded by a marker
 * file.
 */
package com.sytefen.mymonitor

import android.content.Context
import android.util.Log

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

import java.io.File

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object MissedCallStore {
    // Ключи
    private val KEY_LAST_MISSED_CALL = stringPreferencesKey("last_missed_call_display")
    /**
     * A timestamp of 0 counts as nothing stored.
     */
    private val KEY_LAST_MISSED_TS = longPreferencesKey("last_missed_call_ts")

    // Мьютекс для безопасной записи
    private val writeMutex = Mutex()

    // Инициализация при первом запуске
    suspend fun ensureInitialized(context: Context) {
        context.dataStore.data.first()
        // noBackupFilesDir is not restored from backup, so after a restore the marker is missing
        // and any restored call data is removed.
        val marker = File(context.noBackupFilesDir, "install_marker")
        if (!marker.exists()) {
            context.dataStore.edit {
                it.remove(KEY_LAST_MISSED_CALL)
                it.remove(KEY_LAST_MISSED_TS)
            }
            // The marker is written only after the edit completes; if the edit throws, the next
            // call tries the wipe again.
            marker.writeText("created")
        }
    }

    // Получить данные
    fun lastMissedCallFlow(context: Context): Flow<MissedCallData?> {
        return context.dataStore.data.map { prefs ->
            val ts = prefs[KEY_LAST_MISSED_TS]
            val display = prefs[KEY_LAST_MISSED_CALL]
            // For example, ts 1700 with display "" yields null, as does ts 0 with any display.
            if (ts != null && ts != 0L && !display.isNullOrEmpty()) {
                MissedCallData(display, ts)
            } else null
        }.distinctUntilChanged()
    }

    suspend fun getLastMissedCall(context: Context): MissedCallData? {
        val prefs = context.dataStore.data.first()
        val ts = prefs[KEY_LAST_MISSED_TS]
        val display = prefs[KEY_LAST_MISSED_CALL]
        return if (ts != null && ts != 0L && !display.isNullOrEmpty()) {
            MissedCallData(display, ts)
        } else null
    }

    // Сохраняет пропущенный звонок, только если он новее сохранённого
    suspend fun onMissedCallDetected(context: Context, display: String, timestamp: Long): Boolean {
        var updated = false
        writeMutex.withLock {
            context.dataStore.edit { prefs ->
                val oldTs = prefs[KEY_LAST_MISSED_TS] ?: 0L
                // Only a strictly newer call replaces the stored one: with 1000 stored, 1000 or
                // 900 leaves it unchanged and returns false, while 1001 saves and returns true.
                if (timestamp > oldTs) {
                    prefs[KEY_LAST_MISSED_CALL] = display
                    prefs[KEY_LAST_MISSED_TS] = timestamp
                    updated = true
                }
            }
        }
        Log.d("WhatsUpMonitor", "Saved missed call: $display at $timestamp")
        DownloadsLogger.log("MissedCallStore - Saved missed call: $display at $timestamp")
        return updated
    }

    suspend fun clear(context: Context) {
        writeMutex.withLock {
            context.dataStore.edit {
                it.remove(KEY_LAST_MISSED_CALL)
                it.remove(KEY_LAST_MISSED_TS)
            }
        }
    }
}

package com.sytefen.mymonitor

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** The app's one Preferences DataStore, where MissedCallStore keeps the last WhatsApp missed call. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "missed_calls")

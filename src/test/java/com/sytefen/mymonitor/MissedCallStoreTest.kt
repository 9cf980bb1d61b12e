/*
 * Exercises MissedCallStore directly on the Robolectric application. It covers the newer-only rule
 * for stored calls and the reset that wipes the store when the marker file in noBackupFilesDir is
 * missing. It also covers the flow that emits the stored call each time it changes.
 * ensureInitialized runs before each test, so the marker exists and later calls to it leave the
 * data alone.
 */
package com.sytefen.mymonitor

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class MissedCallStoreTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun installed() = runBlocking { MissedCallStore.ensureInitialized(app) }

    @Test
    fun keepsOnlyANewerCall() = runBlocking {
        assertTrue(MissedCallStore.onMissedCallDetected(app, "Anna", 1000))
        // True means stored: an equal time (Bob) or an older one (Carl) is refused and leaves Anna
        // in place.
        assertFalse(MissedCallStore.onMissedCallDetected(app, "Bob", 1000))
        assertFalse(MissedCallStore.onMissedCallDetected(app, "Carl", 999))
        assertEquals(MissedCallData("Anna", 1000), MissedCallStore.getLastMissedCall(app))
        assertTrue(MissedCallStore.onMissedCallDetected(app, "Dana", 1001))
        assertEquals(MissedCallData("Dana", 1001), MissedCallStore.getLastMissedCall(app))
    }

    @Test
    fun firstInstallResetWipesOnce() = runBlocking {
        MissedCallStore.onMissedCallDetected(app, "Anna", 1000)
        // As after a restore from backup: the marker is gone.
        java.io.File(app.noBackupFilesDir, "install_marker").delete()
        // With the marker gone, this call wipes Anna; the later call, with the marker present
        // again, leaves Bob stored.
        MissedCallStore.ensureInitialized(app)
        assertNull(MissedCallStore.getLastMissedCall(app))
        MissedCallStore.onMissedCallDetected(app, "Bob", 2000)
        MissedCallStore.ensureInitialized(app)
        assertEquals(MissedCallData("Bob", 2000), MissedCallStore.getLastMissedCall(app))
    }

    @Test
    fun flowEmitsEachChangeOnceAndClearEmptiesTheStore() = runBlocking {
        val seen = Collections.synchronizedList(mutableListOf<MissedCallData?>())
        // Collected on IO so the runBlocking thread stays free for the writes and waitUntil.
        val collector = launch(Dispatchers.IO) { MissedCallStore.lastMissedCallFlow(app).collect { seen += it } }
        // The first emission is the current value, null on an empty store.
        waitUntil { seen.size == 1 }
        MissedCallStore.onMissedCallDetected(app, "Anna", 1000)
        waitUntil { seen.size == 2 }
        // The repeated Anna call is refused and emits nothing, so only Bob's write adds the third
        // entry.
        MissedCallStore.onMissedCallDetected(app, "Anna", 1000)
        MissedCallStore.onMissedCallDetected(app, "Bob", 2000)
        waitUntil { seen.size == 3 }
        MissedCallStore.clear(app)
        waitUntil { seen.size == 4 }
        collector.cancel()
        // In order: empty, Anna, Bob, then empty again after clear.
        assertEquals(listOf(null, MissedCallData("Anna", 1000), MissedCallData("Bob", 2000), null), seen)
        assertNull(MissedCallStore.getLastMissedCall(app))
    }
}

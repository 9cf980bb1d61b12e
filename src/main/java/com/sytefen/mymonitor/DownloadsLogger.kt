/*
 * Finds or creates a text log entry in the device's Downloads collection and appends one
 * timestamped UTF-8 line to it for each call to log. init stores the Application and resolves the
 * log URI, reusing a matching MediaStore row if one exists and inserting a new one otherwise. The
 * app reference and logUri are shared state, and both init and log are @Synchronized. Until init
 * runs, log writes nothing. If the stored URI is empty or cannot be opened for append, log inserts
 * a fresh entry under the default name and folder, not the ones given to init.
 */
package com.sytefen.mymonitor

import android.app.Application
import android.content.ContentUris
import android.content.ContentValues
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.OutputStream
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Appends timestamped lines to a log file in the Downloads folder, located and created via MediaStore.
 */
object DownloadsLogger {

    /**
     * SimpleDateFormat is not thread-safe, so it is only used inside the synchronized log method.
     */
    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
    private var app: Application? = null
    /**
     * Uri.EMPTY marks that no log entry has been found or created yet, and log checks for it
     * before writing.
     */
    private var logUri: Uri = Uri.EMPTY

    @Synchronized
    fun init(application: Application, fileName: String = "MyMonitor.log", subDir: String = "MyMonitor") {
        app = application
        val existingUri = findExistingLog(fileName, subDir)
        // Using an existing row keeps later runs appending to the same file instead of inserting
        // duplicate entries.
        logUri = existingUri ?: createNewLog(fileName, subDir)
    }

    @Synchronized
    fun log(message: String) {
        val application = app ?: return
        val logLine = "${timeFormat.format(Date())}  $message\n"

        try {
            // Ensure we have a valid URI to write to
            if (logUri == Uri.EMPTY || !canOpenForAppend(logUri)) {
                logUri = createNewLog("MyMonitor.log", "MyMonitor")
            }

            // Mode "wa" opens for writing in append mode, so each call adds to the end of the
            // file, and use closes the stream even if the write throws.
            application.contentResolver.openOutputStream(logUri, "wa")?.use { os: OutputStream ->
                os.write(logLine.toByteArray(StandardCharsets.UTF_8))
                os.flush()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * This only builds a display string, and both branches ignore the file and folder names given
     * to init.
     */
    fun locationHint(): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            "Downloads/MyMonitor/MyMonitor.log"
        } else {
            @Suppress("DEPRECATION")
            val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            File(downloads, "MyMonitor/MyMonitor.log").absolutePath
        }
    }

    private fun downloadsCollection(): Uri {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        } else {
            @Suppress("DEPRECATION")
            MediaStore.Downloads.EXTERNAL_CONTENT_URI
        }
    }

    private fun findExistingLog(fileName: String, subDir: String): Uri? {
        val app = app ?: return null

        val projection = arrayOf(MediaStore.Downloads._ID, MediaStore.Downloads.DISPLAY_NAME, MediaStore.Downloads.RELATIVE_PATH)
        // The LIKE pattern matches subDir anywhere in the relative path, so "%MyMonitor%" also
        // matches "Download/OldMyMonitor/", and only the first matching row is used.
        val selection = "${MediaStore.Downloads.DISPLAY_NAME}=? AND ${MediaStore.Downloads.RELATIVE_PATH} LIKE ?"
        val args = arrayOf(fileName, "%$subDir%")

        app.contentResolver.query(downloadsCollection(), projection, selection, args, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Downloads._ID))
                return ContentUris.withAppendedId(downloadsCollection(), id)
            }
        }
        return null
    }

    private fun createNewLog(fileName: String, subDir: String): Uri {
        val app = app ?: return Uri.EMPTY
        val resolver = app.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, fileName)
            put(MediaStore.Downloads.MIME_TYPE, "text/plain")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On Q and later the folder is given as a relative path, while older versions
                // create the directory and pass an absolute file path instead.
                put(MediaStore.Downloads.RELATIVE_PATH, "Download/$subDir")
            } else {
                @Suppress("DEPRECATION")
                val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                val dir = File(downloads, subDir).apply { mkdirs() }
                put(MediaStore.MediaColumns.DATA, File(dir, fileName).absolutePath)
            }
        }
        // A failed insert returns Uri.EMPTY, which makes log try to create the entry again on its
        // next call.
        return resolver.insert(downloadsCollection(), values) ?: Uri.EMPTY
    }

    private fun canOpenForAppend(uri: Uri): Boolean {
        val app = app ?: return false
        return try {
            // Opening and then closing the descriptor tests write access, and any exception, such
            // as for a deleted entry, gives false.
            app.contentResolver.openAssetFileDescriptor(uri, "wa")?.close()
            true
        } catch (e: Exception) {
            false
        }
    }
}

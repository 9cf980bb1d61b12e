/*
 * Application entry point that sets up the file logger in the MyMonitor folder on startup and logs
 * the first line.
 */
package com.sytefen.mymonitor

import android.app.Application
import android.util.Log

class MyMonitorApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Use your main log file
        DownloadsLogger.init(
            this,
            fileName = "MyMonitor.log",
            subDir = "MyMonitor"
        )
        DownloadsLogger.log("App started")
        Log.d("WhatsUpMonitor", "App started, DownloadsLogger initialized")
    }
}

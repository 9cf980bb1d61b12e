package com.sytefen.mymonitor

import android.app.Application
import android.util.Log

class MyMonitorApp : Application() {
    override fun onCreate() {
        // Application.onCreate runs before other components start, so the logger is ready for
        // them.
        super.onCreate()
        // Use your main log file
        com.sytefen.mymonitor.DownloadsLogger.init(
            this,
            fileName = "MyMonitor.log",
            subDir = "MyMonitor"
        )
        com.sytefen.mymonitor.DownloadsLogger.log("App started")
        Log.d("WhatsUpMonitor", "App started, DownloadsLogger initialized")
    }
}

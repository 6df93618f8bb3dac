package com.brilelin.fizika

import android.app.Application

/**
 * Tətbiq başlanğıcı — arxa plan sinxronu qurulur.
 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // Scheduling failure is ignored so the app still starts without background sync.
        try { SyncEngine.schedule(this) } catch (e: Exception) { }
    }
}

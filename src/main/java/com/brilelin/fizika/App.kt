package com.brilelin.fizika

import android.app.Application
import androidx.work.Configuration

/**
 * Tətbiq başlanğıcı — arxa plan sinxronu qurulur.
 */
class App : Application(), Configuration.Provider {
    override fun onCreate() {
        super.onCreate()
        // Scheduling failure is ignored so the app still starts without background sync.
        try { SyncEngine.schedule(this) } catch (e: Exception) { }
    }

    /** WorkManager tələb olunanda bu standart konfiqurasiya ilə qurulur. */
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()
}

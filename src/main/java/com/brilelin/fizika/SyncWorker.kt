package com.brilelin.fizika

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/** Arxa plan işi: SyncEngine.run-u tətbiq kontekstində işə salır; şəbəkə/server xətasında təkrar. */
class SyncWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
    /**
     * Offline and Failed are retried by WorkManager. Every other outcome, LoggedOut included, ends
     * the work as a success and is not repeated.
     */
    override fun doWork(): Result =
        when (SyncEngine.run(applicationContext)) {
            is SyncEngine.Outcome.Offline, is SyncEngine.Outcome.Failed -> Result.retry()
            else -> Result.success()
        }
}

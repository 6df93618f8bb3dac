package com.brilelin.fizika

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * Arxa plan uyğunlaşması. İki əməliyyat:
 *  - **refresh**: kitab versiyasını yoxla, köhnədirsə paketi endir (~saatda 1 dəfə)
 *  - **sync**: göndərilməmiş məlumatı yolla + serverdən yeniləri götür
 *    (göndəriləcək varsa dərhal, yoxsa ~saatda 1 dəfə)
 *
 * İş yalnız şəbəkə bağlantısı olanda planlaşdırılır.
 */
object SyncEngine {

    sealed class Outcome {
        class Ok(
            val state: JSONArray? = null,
        ) : Outcome()            // states dəyişibsə onları getir
        object Offline : Outcome()
        object LoggedOut : Outcome()
        class Failed(val e: ApiException) : Outcome()
    }

    /**
     * @param launch yoxlamanı məcbur et (saatlıq hədləri keç)
     * @param flush növbə boş olsa da sinxronu məcbur et
     */
    fun run(ctx: Context, launch: Boolean = false, flush: Boolean = false): Outcome {
        val store = LicenseStore.get(ctx)
        if (!store.isActivated) return Outcome.LoggedOut
        if (!Api.online(ctx)) return Outcome.Offline

        val now = System.currentTimeMillis()
        // refresh real işdir (HTTP) → saatlıq hədd
        val doRefresh = launch || (now - store.lastRefreshTry >= 60L * 60 * 1000L)
        // sinxron: göndəriləcək məlumat varsa dərhal, yoxsa saatlıq hədd
        val doSync = launch || flush || Outbox.hasPending(ctx) || StateStore.hasPending(ctx) ||
            (now - store.lastSyncAt >= 60L * 60 * 1000L)
        if (!doRefresh && !doSync) return Outcome.Ok()

        return try {
            if (doRefresh) {
                // This is stamped before the HTTP call, so an exception does not cause an
                // immediate retry.
                store.lastRefreshTry = now
                val r = Api.refresh(ctx, store)
                store.applyServer(r)
                val bv = r.optInt("book_version", 0)
                val url = store.packUrl
                // Only a strictly newer book version with a known URL triggers a download, and a
                // failed download is simply retried next hour.
                if (bv > store.packVersion && url.isNotEmpty()) {
                    PackManager.downloadUpdate(ctx, store, url, bv)
                }
            }
            var serverState: JSONArray? = null
            if (doSync) {
                val payload = Outbox.prepare(ctx)
                // On the very first sync "since" is JSON null, which asks for everything. After
                // that it is the last sync time as UTC ISO-8601.
                payload.put("since", if (store.lastSyncAt == 0L) JSONObject.NULL else iso(store.lastSyncAt))
                val batch = StateStore.prepare(ctx)             // irəliyiş göndərilənlər
                payload.put("state", batch.entries)
                payload.put("state_since", store.stateSince)     // cihazlar-arası pull pəncərəsi
                val r = Api.sync(ctx, store, payload)
                // This is called only after Api.sync returns without throwing, so a failed request
                // leaves the outbox intact for a retry.
                Outbox.markSent(ctx)
                // serverdən gələn tapşırıqları yerli saxla
                r.optJSONArray("tasks")?.let { Outbox.saveTasks(ctx, it) }
                // The queue is trimmed only when the response carries state_now. Otherwise the
                // sent states stay queued and are sent again next time.
                if (!r.isNull("state_now")) {
                    serverState = r.optJSONArray("state")
                    // göndərilənləri növbədən sil (dəyişməyənlər), cihazlar-arasını keşə merge et
                    StateStore.applyResponse(ctx, batch.sent, serverState)
                    store.stateSince = r.optLong("state_now", store.stateSince)
                    // An empty incoming array is turned into null, so callers can treat a non-null
                    // state as meaning there is something new.
                    if (serverState?.length() ?: 0 == 0) serverState = null   // boş → xəbər yox
                }
                // Stamped with the time taken before the request, so changes made on the server
                // while it ran fall inside the next "since".
                store.lastSyncAt = now
            }
            Outcome.Ok(serverState)
        } catch (e: ApiException) {
            // invalid_token — sessiya etibarsızdır: yerli məlumatı təmizlə, "yenidən daxil ol".
            if (e.code == "invalid_token") {
                // An invalid_token clears the license, the outbox and the pack. Other API errors
                // leave local data untouched.
                store.clear()
                Outbox.clearAll(ctx)
                PackManager.reset(ctx)     // köhnə sessiyanın paketi də getsin
                Outcome.LoggedOut
            } else Outcome.Failed(e)
        }
    }

    private fun iso(ms: Long): String {
        // SimpleDateFormat is not thread-safe, so a new instance is made for each call.
        val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        f.timeZone = TimeZone.getTimeZone("UTC")
        return f.format(Date(ms))
    }

    /** Arxa planı 12 saatda bir planla. */
    fun schedule(ctx: Context) {
        val net = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
            "fizika-sync", ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<SyncWorker>(Config.BACKGROUND_SYNC_H, TimeUnit.HOURS)
                .setConstraints(net).build(),
        )
    }

    /** Göndəriləcək məlumat olanda, növbədə gözləmədən tez yola sal. */
    fun flushSoon(ctx: Context) {
        // Work is enqueued only when there is something to send. KEEP means repeated calls do not
        // stack up flush jobs.
        if (!Outbox.hasPending(ctx) && !StateStore.hasPending(ctx)) return
        val net = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
        WorkManager.getInstance(ctx).enqueueUniqueWork(
            "fizika-flush", ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<SyncWorker>().setConstraints(net).build(),
        )
    }
}

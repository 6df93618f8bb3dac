package com.brilelin.fizika

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Oxu irəliyişi üçün yerli keş + sinxron növbəsi — iki fayl:
 *  - `cache.json`  → açar → vəziyyət: yenidən başlayanda buradan dərhal qaytarılır
 *  - `queue.json`  → göndərilməmiş vəziyyətlər (yalnız dəyişənlərdən dolur)
 *
 * Bu əməliyyatlar diski yazır — əsas thread-dən çağırmayın.
 */
object StateStore {
    private val lock = Any()

    private fun dir(ctx: Context) = File(ctx.filesDir, "state").apply { mkdirs() }
    private fun cacheFile(ctx: Context) = File(dir(ctx), "cache.json")
    private fun queueFile(ctx: Context) = File(dir(ctx), "queue.json")

    /**
     * A missing or corrupt file loads as an empty object, so a damaged queue or cache quietly
     * starts over instead of throwing.
     */
    private fun load(f: File): JSONObject =
        try { JSONObject(f.readText()) } catch (e: Exception) { JSONObject() }

    private fun save(f: File, o: JSONObject) {
        // müvəqqəti fayla yaz, sonra adını dəyiş
        val tmp = File(f.parentFile, f.name + ".tmp")
        tmp.writeText(o.toString())
        // If rename fails because the target exists, the target is deleted and the rename retried.
        // A crash between those steps leaves only the .tmp file.
        if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }
    }

    /** Keşdəki bütün vəziyyətləri massiv kimi qaytar. */
    fun getStateJson(ctx: Context): String = synchronized(lock) {
        val cache = load(cacheFile(ctx))
        val arr = JSONArray()
        val keys = cache.keys()
        // Entries that are not JSON objects are skipped.
        while (keys.hasNext()) cache.optJSONObject(keys.next())?.let { arr.put(it) }
        arr.toString()
    }

    /** Yeni vəziyyətləri həm keşə, həm növbəyə yaz; yazılanların sayını qaytar. */
    fun onState(ctx: Context, json: String): Int = synchronized(lock) {
        val items = try { JSONArray(json) } catch (e: Exception) { return 0 }
        val queue = load(queueFile(ctx))
        val cache = load(cacheFile(ctx))
        var added = 0
        for (i in 0 until items.length()) {
            val st = items.optJSONObject(i) ?: continue
            // Items without a "k" key are dropped, because the key identifies the state in both
            // the queue and the cache.
            val k = st.optString("k", ""); if (k.isEmpty()) continue
            // A later state for the same key replaces the earlier one, so the queue holds at most
            // one entry per key.
            queue.put(k, st)   // hər zaman son vəziyyət
            cache.put(k, st)   // oxunmağa hazır keş
            added++
        }
        // Nothing is written when no item was valid, which avoids needless disk writes.
        if (added > 0) { save(queueFile(ctx), queue); save(cacheFile(ctx), cache) }
        added
    }

    fun hasPending(ctx: Context): Boolean = synchronized(lock) { load(queueFile(ctx)).length() > 0 }
    fun pendingCount(ctx: Context): Int = synchronized(lock) { load(queueFile(ctx)).length() }

    /**
     * Sinxron üçün göndəriləcək məlumatları hazırla (mtime artan, limit daxilində).
     * Göndərilən girişlərin `t`-si də qaytarılır — uğurdan sonra yalnız **dəyişməyənləri**
     * silsin deyə (iki sinxron arası yarışı önləmək üçün).
     */
    class Batch(val entries: JSONArray, val sent: Map<String, Long>)

    fun prepare(ctx: Context): Batch = synchronized(lock) {
        val queue = load(queueFile(ctx))
        val things = ArrayList<JSONObject>()
        val keys = queue.keys()
        while (keys.hasNext()) queue.optJSONObject(keys.next())?.let { things.add(it) }
        // A missing "t" sorts as 0, so such entries go first.
        things.sortBy { it.optLong("t", 0) }            // ən köhnə qabaq (FIFO)
        val arr = JSONArray()
        val sent = HashMap<String, Long>()
        // Only the 2000 oldest are sent per sync. The rest stay queued for the next run.
        for (st in things.take(MAX_BATCH)) {
            arr.put(st)
            // The "t" recorded here is what applyResponse compares to decide whether an entry may
            // leave the queue.
            sent[st.optString("k")] = st.optLong("t", 0)
        }
        Batch(arr, sent)
    }

    /**
     * Server cavabından sonra çağır:
     *  - `sent` — göndərdiyimiz giriş açarları + o vaxtkı `t`. Növbədəki `t` bu arada
     *    dəyişibsə giriş QUEUE-DƏ QALSIN — yoxsa irəliyiş itər.
     *  - `incoming` — cihazlar-arası gələnlər → keş.
     */
    fun applyResponse(ctx: Context, sent: Map<String, Long>, incoming: JSONArray?) = synchronized(lock) {
        if (sent.isNotEmpty()) {
            val queue = load(queueFile(ctx))
            for ((k, t) in sent) {
                val cur = queue.optJSONObject(k)
                // t göndərilən zamankı ilə eynidirsə düşür; dəyişibsə qalır
                if (cur != null && cur.optLong("t", 0) == t) queue.remove(k)
            }
            save(queueFile(ctx), queue)
        }
        if (incoming != null && incoming.length() > 0) {
            val cache = load(cacheFile(ctx))
            for (i in 0 until incoming.length()) {
                val st = incoming.optJSONObject(i) ?: continue
                // Incoming states overwrite local cache entries with the same key without
                // comparing "t".
                val k = st.optString("k", ""); if (k.length > 0) cache.put(k, st)
            }
            save(cacheFile(ctx), cache)
        }
    }

    /** Çıxışda təmizlə; diskdən silinmə uğurunu qaytar. */
    fun clear(ctx: Context): Boolean = synchronized(lock) { dir(ctx).deleteRecursively() }

    // ── Sync meta ─────────────────────────────────────────────────────────────
    private fun meta(ctx: Context) = ctx.getSharedPreferences("fizika_meta", Context.MODE_PRIVATE)
    fun lastCode(ctx: Context): String = meta(ctx).getString("last_code", "") ?: ""
    fun setLastCode(ctx: Context, code: String) { meta(ctx).edit().putString("last_code", code).apply() }

    private const val MAX_BATCH = 2000
}

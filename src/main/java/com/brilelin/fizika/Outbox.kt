package com.brilelin.fizika

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Cihaz-yerli outbox.
 *
 *  outbox/progress.json      { slug: payload }          (slug üzrə son payload)
 *  outbox/answers.jsonl      hər sətir: {..., slug, topic_n}
 *  outbox/task_results.jsonl hər sətir: {task_id, right, total, finished_at}
 *  outbox/tasks.json         cari tapşırıq siyahısı (statuslarla)
 */
object Outbox {
    /**
     * One lock serialises every read-modify-write across these files within this process only.
     */
    private val lock = Any()

    /** prepare-in göndərdiyi progress; markSent yalnız o vaxtdan dəyişməyən girişləri silir. */
    private var sentProgress = JSONObject()

    private fun dir(ctx: Context): File = File(ctx.filesDir, "outbox").apply { mkdirs() }

    // ---- progress (slug üzrə ən son payload) ----
    fun putProgress(ctx: Context, slug: String, topicN: Int, json: String) = synchronized(lock) {
        val f = File(dir(ctx), "progress.json")
        // A missing or unreadable file starts a fresh object, so one corrupt write drops all
        // stored progress rather than failing the call.
        val all = try { JSONObject(f.readText()) } catch (e: Exception) { JSONObject() }
        val o = JSONObject(json)
        o.put("slug", slug); o.put("topic_n", topicN)
        // Same slug overwrites, so only the latest payload per slug is kept.
        all.put(slug, o)
        f.writeText(all.toString())
    }

    fun addAnswer(ctx: Context, slug: String, topicN: Int, json: String) = synchronized(lock) {
        val o = JSONObject(json)
        o.put("slug", slug); o.put("topic_n", topicN)
        File(dir(ctx), "answers.jsonl").appendText(o.toString() + "\n")
    }

    fun addTaskResult(ctx: Context, json: String) = synchronized(lock) {
        File(dir(ctx), "task_results.jsonl").appendText(JSONObject(json).toString() + "\n")
        // tapşırığın statusunu tasks.json-da qeyd et
        val tid = JSONObject(json).optInt("task_id")
        val tasks = loadTasksArray(ctx)
        var i = 0
        while (i < tasks.length()) {
            val t = tasks.getJSONObject(i)
            // Every task with a matching id is marked; a missing task_id reads as 0 and matches a
            // task whose id is 0 or absent.
            if (t.optInt("id") == tid) {
                t.put("status", "done")
                val r = JSONObject(json)
                t.put("result", JSONObject().put("right", r.optInt("right")).put("total", r.optInt("total")).put("finished_at", r.optString("finished_at")))
            }
            i++
        }
        File(dir(ctx), "tasks.json").writeText(tasks.toString())
    }

    /** Göndərilməmiş cavab (answers) sayı. */
    fun pendingAnswers(ctx: Context): Int = synchronized(lock) {
        var n = 0
        // Counts lines already rotated for sending as well, because they stay pending until
        // markSent deletes them.
        for (name in listOf("answers.jsonl", "answers.sending")) {
            val f = File(dir(ctx), name)
            if (f.exists()) f.readLines().forEach { if (it.isNotBlank()) n++ }
        }
        n
    }

    fun hasPending(ctx: Context): Boolean = synchronized(lock) {
        listOf("progress.json", "answers.jsonl", "answers.sending", "task_results.jsonl", "task_results.sending")
            .any { File(dir(ctx), it).let { f -> f.exists() && f.length() > 2 } }
    }

    /** Faylları sending-ə fırlat və onları payload kimi qaytar. */
    fun prepare(ctx: Context): JSONObject = synchronized(lock) {
        val d = dir(ctx)
        // progress → array-ə çevir
        val progArr = JSONArray()
        sentProgress = JSONObject()
        try {
            val pj = JSONObject(File(d, "progress.json").readText())
            sentProgress = pj
            val keys = pj.keys()
            while (keys.hasNext()) progArr.put(pj.getJSONObject(keys.next()))
        } catch (e: Exception) {}

        fun rotate(base: String): JSONArray {
            val src = File(d, "$base.jsonl"); val snd = File(d, "$base.sending")
            // Appending keeps lines from an earlier prepare whose send never reached markSent, so
            // a retry resends them together with new ones instead of overwriting them.
            if (src.exists()) { snd.appendText(src.readText()); src.delete() }
            val arr = JSONArray()
            if (snd.exists()) snd.readLines().forEach { if (it.isNotBlank()) try { arr.put(JSONObject(it)) } catch (e: Exception) {} }
            return arr
        }
        val answers = rotate("answers")
        val taskResults = rotate("task_results")

        JSONObject()
            .put("progress", progArr)
            .put("answers", answers)
            .put("task_results", taskResults)
    }

    /** Göndərildikdən sonra: .sending faylları və progress.json-dan göndərilənləri sil. */
    fun markSent(ctx: Context) = synchronized(lock) {
        val d = dir(ctx)
        File(d, "answers.sending").delete()
        File(d, "task_results.sending").delete()
        // progress.json is not rotated, so only entries unchanged since prepare are deleted;
        // progress put between prepare and markSent stays for the next send.
        val f = File(d, "progress.json")
        val all = try { JSONObject(f.readText()) } catch (e: Exception) { JSONObject() }
        for (k in sentProgress.keys()) if (all.optJSONObject(k)?.toString() == sentProgress.getJSONObject(k).toString()) all.remove(k)
        if (all.length() == 0) f.delete() else f.writeText(all.toString())
    }

    // ---- tasks ----
    fun saveTasks(ctx: Context, tasks: JSONArray) = synchronized(lock) {
        File(dir(ctx), "tasks.json").writeText(tasks.toString())
    }

    fun loadTasks(ctx: Context): String = synchronized(lock) { loadTasksArray(ctx).toString() }

    private fun loadTasksArray(ctx: Context): JSONArray = try {
        JSONArray(File(dir(ctx), "tasks.json").readText())
    } catch (e: Exception) { JSONArray() }

    /** Outbox-u tamamilə sil. */
    fun clearAll(ctx: Context) = synchronized(lock) { dir(ctx).deleteRecursively() }
}

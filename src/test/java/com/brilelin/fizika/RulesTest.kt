/*
 * Checks the app's rules one unit at a time: lock-reason priority and grace periods, version
 * comparison, how server JSON is merged into LicenseStore, pack encryption and path binding, the
 * path handler that serves pack files, the answer and task outbox, and the batched state queue.
 * Each test builds its own inputs on the clean singletons from AppTest.
 */
package com.brilelin.fizika

import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import javax.crypto.AEADBadTagException
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest : AppTest() {
    /**
     * Formats today shifted by offset days as yyyy-MM-dd. The US locale keeps the digits ASCII.
     */
    private fun day(offset: Int) =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(System.currentTimeMillis() + offset * LicenseStore.DAY_MS)

    @Test fun lockReasonKeepsItsOrderAndGracePeriods() {
        val s = seed()
        assertNull(s.lockReason(app))
        // 19 days without an online check is still allowed, and 21 days gives "offline".
        s.lastCheckAt = System.currentTimeMillis() - 19 * LicenseStore.DAY_MS
        assertNull(s.lockReason(app))
        s.lastCheckAt = System.currentTimeMillis() - 21 * LicenseStore.DAY_MS
        assertEquals("offline", s.lockReason(app))
        // An expiry date of today still reports "offline"; two days past it gives "expired", which
        // outranks offline.
        s.expiresAt = day(0)
        assertEquals("offline", s.lockReason(app))
        s.expiresAt = day(-2)
        assertEquals("expired", s.lockReason(app))
        // A minimum version above the running app gives "update", which outranks the expiry date.
        // Status "expired" outranks update, and "revoked" outranks that.
        s.appMin = "1.0.1"
        assertEquals("update", s.lockReason(app))
        s.status = "expired"
        assertEquals("expired", s.lockReason(app))
        s.status = "revoked"
        assertEquals("revoked", s.lockReason(app))
        // With a three-character contentKey the method returns null despite the revoked status.
        s.contentKey = "abc"
        assertNull(s.lockReason(app))
    }

    @Test fun compareVersionsReadsPartsAsNumbers() {
        // Parts compare as numbers, so 10 beats 2. Missing parts count as zero, and text after a
        // dash is ignored.
        assertTrue(DeviceId.compareVersions("1.10.0", "1.2.3") > 0)
        assertEquals(0, DeviceId.compareVersions("1.2", "1.2.0"))
        assertEquals(0, DeviceId.compareVersions("1.2-beta", "1.2"))
        assertTrue(DeviceId.compareVersions("1.2.3", "1.3") < 0)
    }

    @Test fun applyServerKeepsMissingFieldsAndReadsCastForms() {
        val s = seed()
        s.status = "revoked"; s.appLatest = "1.1"; s.studentJson = """{"name":"Aysel"}"""
        // A null name keeps the stored name, and an empty app object keeps appLatest. Status
        // becomes active with no status field, the student label comes back empty, and the
        // three-character content_key leaves KEY in place.
        s.applyServer(JSONObject("""{"license":{"name":null,"phone":"+994","allow_cast":"1"},"app":{},"content_key":"abc"}"""))
        assertEquals("Aysel Məmmədova", s.name)
        assertEquals("+994", s.phone)
        assertEquals("active", s.status)
        assertTrue(s.allowCast)
        assertEquals("1.1", s.appLatest)
        assertEquals("", s.studentLabel())
        assertEquals(KEY, s.contentKey)
        // "true", 1 and the string "true" enable casting; the string "yes", 0 and null do not.
        for ((cast, want) in listOf("true" to true, "1" to true, "\"true\"" to true, "\"yes\"" to false, "0" to false, "null" to false)) {
            s.applyServer(JSONObject("""{"license":{"allow_cast":$cast}}"""))
            assertEquals(cast, want, s.allowCast)
        }
        s.bookVersion = 3
        // A null book_version keeps 3. A 64-character content_key replaces the stored key, unlike
        // the three-character one earlier.
        s.applyServer(JSONObject("""{"book_version":null,"content_key":"${"0".repeat(64)}"}"""))
        assertEquals(3, s.bookVersion)
        assertEquals("0".repeat(64), s.contentKey)
    }

    @Test fun packNeedsItsKeyAndPathAndInflates() {
        val f = File(app.cacheDir, "t.pack")
        app.assets.open("book.pack").use { f.writeBytes(it.readBytes()) }
        Pack.open(f, KEY).use {
            assertArrayEquals(File("stubs/book/index.html").readBytes(), it.read("index.html"))
            assertNull(it.read("yox.html"))
        }
        // The wrong key already fails at open, because the index itself does not authenticate.
        assertThrows(AEADBadTagException::class.java) { Pack.open(f, "0".repeat(64)) }
        // The index is re-sealed validly under a new name, yet reading the renamed entry fails
        // authentication, so each entry's data is bound to its own path.
        rewriteIndex(f) { it.replace("\"index.html\"", "\"other.html\"") }
        Pack.open(f, KEY).use { p -> assertThrows(AEADBadTagException::class.java) { p.read("other.html") } }
    }

    @Test fun pathHandlerServesRootFolderTypesAndMissing() {
        val dir = File(app.cacheDir, "book").apply { mkdirs() }
        File(dir, "index.html").writeText("kök")
        File(dir, "ch1").mkdirs(); File(dir, "ch1/index.html").writeText("fəsil 1")
        File(dir, "app.js").writeText("var a=1")
        File(dir, "pic.png").writeBytes(byteArrayOf(1, 2, 3))
        val out = File(app.cacheDir, "b.pack")
        val java = File(System.getProperty("java.home"), "bin/java").path
        // Runs PackWriter as a single-file Java source program to build a pack from the folder;
        // exit code 0 means it succeeded.
        assertEquals(0, ProcessBuilder(java, "stubs/PackWriter.java", dir.path, out.path).inheritIO().start().waitFor())
        val pack = Pack.open(out, KEY)
        val h = PackPathHandler { pack }
        fun check(path: String, mime: String, charset: String?, body: String) = h.handle(path).let {
            assertEquals(path, listOf(200, mime, charset, body), listOf(it.statusCode, it.mimeType, it.encoding, it.data.readBytes().decodeToString()))
        }
        // An empty path serves index.html, a folder path serves its index.html, and a query string
        // is dropped before lookup.
        check("", "text/html", "utf-8", "kök")
        check("ch1/", "text/html", "utf-8", "fəsil 1")
        check("app.js?v=2", "application/javascript", "utf-8", "var a=1")
        // Binary types get no charset.
        check("pic.png", "image/png", null, "\u0001\u0002\u0003")
        assertEquals(404, h.handle("yox.css").statusCode)
        // A missing file and a handler whose pack supplier returns null both give 404.
        assertEquals(404, PackPathHandler { null }.handle("index.html").statusCode)
    }

    @Test fun outboxKeepsRotatedItemsUntilSentAndMarksTasks() {
        Outbox.addAnswer(app, "optika", 1, """{"q":1}""")
        // prepare does not remove items, so a second prepare returns both answers until markSent
        // clears them.
        assertEquals(1, Outbox.prepare(app).getJSONArray("answers").length())
        Outbox.addAnswer(app, "optika", 2, """{"q":2}""")
        assertEquals(2, Outbox.prepare(app).getJSONArray("answers").length())
        assertEquals(2, Outbox.pendingAnswers(app))
        Outbox.markSent(app)
        assertFalse(Outbox.hasPending(app))
        Outbox.saveTasks(app, JSONArray("""[{"id":1},{"id":2}]"""))
        // The result marks the matching task done and stores the result on it. Task 1 stays
        // untouched, and the result is queued to send.
        Outbox.addTaskResult(app, """{"task_id":2,"right":3,"total":4}""")
        val tasks = JSONArray(Outbox.loadTasks(app))
        assertFalse(tasks.getJSONObject(0).has("status"))
        assertEquals("done", tasks.getJSONObject(1).getString("status"))
        assertEquals(3, tasks.getJSONObject(1).getJSONObject("result").getInt("right"))
        assertTrue(Outbox.hasPending(app))
    }

    @Test fun stateQueueSendsOldestFirstKeepsChangedEntriesAndMergesIncoming() {
        // 2001 entries with t = 5000 minus the index, so k2000 has the smallest t (3000) and k0
        // the largest (5000).
        StateStore.onState(app, JSONArray((0..2000).map { JSONObject().put("k", "k$it").put("t", 5000 - it) }).toString())
        val batch = StateStore.prepare(app)
        // A batch takes at most 2000 entries, oldest first, so k0 is left out.
        assertEquals(2000, batch.entries.length())
        assertEquals("k2000", batch.entries.getJSONObject(0).getString("k"))
        assertFalse(batch.sent.containsKey("k0"))
        StateStore.onState(app, """[{"k":"k2000","t":9999}]""")
        // k2000 changed after the batch was taken, so it stays pending with unsent k0, which makes
        // two. The remote entry is merged into the state.
        StateStore.applyResponse(app, batch.sent, JSONArray("""[{"k":"remote","t":1}]"""))
        assertEquals(2, StateStore.pendingCount(app))
        assertTrue(StateStore.getStateJson(app).contains("\"remote\""))
    }
}

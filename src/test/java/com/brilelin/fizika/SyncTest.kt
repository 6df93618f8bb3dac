/*
 * Tests the book's sync cycle against a mock web server: what SyncEngine sends from Outbox and
 * StateStore, how replies update local queues, stored state and the page, when refresh and sync
 * requests are allowed, how errors are handled and when pack updates are taken. Each test seeds a
 * store, queues replies by path, runs sync directly or through the book activity's lifecycle, then
 * checks the recorded requests and the local state.
 */
package com.brilelin.fizika

import android.webkit.WebView
import androidx.work.WorkManager
import java.io.File
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SyncTest : AppTest() {
    @Test fun syncSendsQueuesTakesTasksAndStateAndDeliversThemToThePage() {
        val store = seed()
        Outbox.addAnswer(app, "optika", 2, """{"q":1}""")
        StateStore.onState(app, """[{"k":"mine","t":1}]""")
        // The reply carries one task, another device's state entry and state_now 99, which later
        // becomes store.stateSince.
        reply("/api/book/sync", """{"ok":true,"tasks":[{"id":1}],"state":[{"k":"other","t":2}],"state_now":99}""")
        val act = book().get()
        val sent = take("/api/book/sync")
        assertEquals(1, sent.getJSONArray("answers").length())
        assertEquals("mine", sent.getJSONArray("state").getJSONObject(0).getString("k"))
        val js = shadowOf(act.findViewById<WebView>(R.id.webview)).lastEvaluatedJavascript
        // Only the server's state reaches the page through TCSync.receive, not the locally sent
        // "mine" entry.
        assertTrue(js, js.startsWith("window.TCSync&&TCSync.receive([{\"k\":\"other\""))
        assertFalse(Outbox.hasPending(app) || StateStore.hasPending(app))
        assertTrue(StateStore.getStateJson(app).contains("other"))
        assertEquals(1, JSONArray(Outbox.loadTasks(app)).getJSONObject(0).getInt("id"))
        assertEquals(99L, store.stateSince)
    }

    @Test fun progressSavedDuringASendStaysAndTheNextSinceStartsBeforeTheSend() {
        val store = seed()
        Outbox.putProgress(app, "optika", 1, """{"p":1}""")
        Outbox.putProgress(app, "mexanika", 1, """{"p":1}""")
        var asked = 0L
        server.dispatcher = object : Dispatcher() {
            // Writing newer optika progress while the request is in flight checks that a
            // successful reply clears only what was sent. One entry is left, and it is topic 2.
            override fun dispatch(request: RecordedRequest): MockResponse {
                asked = System.currentTimeMillis()
                Outbox.putProgress(app, "optika", 2, """{"p":2}""")
                Thread.sleep(20)
                return MockResponse().setBody("""{"ok":true}""")
            }
        }
        SyncEngine.run(app, flush = true)
        assertTrue(store.lastSyncAt <= asked)
        val left = Outbox.prepare(app).getJSONArray("progress")
        assertEquals(1, left.length())
        assertEquals(2, left.getJSONObject(0).getInt("topic_n"))
    }

    @Test fun bookStopFlushesUnsentDataThroughSyncWorker() {
        seed()
        val c = book()
        paths()
        val before = server.requestCount
        Outbox.addAnswer(app, "optika", 2, """{"q":1}""")
        // The periodic unique work is cancelled so that only the "fizika-flush" work stopping the
        // book enqueues can deliver the queued answer.
        WorkManager.getInstance(app).cancelUniqueWork("fizika-sync")
        c.pause().stop()
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("fizika-flush").get().size)
        online(true, validated = true)
        waitFor("SyncWorker") { server.requestCount > before }
        assertEquals(1, take("/api/book/sync").getJSONArray("answers").length())
    }

    @Test fun syncKeepsToHourlyLimitsUnlessLaunchedOrFlushed() {
        val store = seed()
        // Going by the assertions, each paths() call returns only the requests made since the
        // previous call. A plain run with nothing pending sends nothing, flush or pending data
        // sends sync, and launch sends refresh then sync.
        assertTrue(SyncEngine.run(app) is SyncEngine.Outcome.Ok)
        assertEquals(emptyList<String>(), paths())
        SyncEngine.run(app, flush = true)
        assertEquals(listOf("/api/book/sync"), paths())
        Outbox.addAnswer(app, "optika", 2, """{"q":1}""")
        SyncEngine.run(app)
        assertEquals(listOf("/api/book/sync"), paths())
        // Moving lastRefreshTry back 3,600,000 ms (one hour) makes a refresh due on a plain run.
        store.lastRefreshTry -= 3_600_000L
        SyncEngine.run(app)
        assertEquals(listOf("/api/book/refresh"), paths())
        SyncEngine.run(app, launch = true)
        assertEquals(listOf("/api/book/refresh", "/api/book/sync"), paths())
    }

    @Test fun invalidTokenWipesWhileOtherErrorsKeepData() {
        val store = seed()
        PackManager.ensureFromAssets(app, store)
        Outbox.addAnswer(app, "optika", 2, """{"q":1}""")
        // A 500 server_error yields Failed carrying the server's message, with activation and the
        // queued answer kept.
        reply("/api/book/sync", """{"ok":false,"error":"server_error","message":"Sonra"}""", 500)
        val failed = SyncEngine.run(app, launch = true)
        assertEquals("Sonra", (failed as SyncEngine.Outcome.Failed).e.message)
        assertTrue(store.isActivated && Outbox.hasPending(app))
        // Only invalid_token on refresh gives LoggedOut, which clears activation, the outbox and
        // the pack file.
        reply("/api/book/refresh", """{"ok":false,"error":"invalid_token"}""", 401)
        assertTrue(SyncEngine.run(app, launch = true) is SyncEngine.Outcome.LoggedOut)
        assertFalse(store.isActivated || Outbox.hasPending(app) || PackManager.file(app).exists())
    }

    @Test fun packUpdateIsTakenOnlyAtTheAnnouncedVersionWithIndexHtml() {
        val store = seed()
        PackManager.ensureFromAssets(app, store)
        // offer copies the bundled pack, edits its index, serves it at /pack and announces
        // book_version 4 with that URL.
        fun offer(edit: (String) -> String) {
            val pack = File(app.cacheDir, "offer.pack")
            app.assets.open("book.pack").use { pack.writeBytes(it.readBytes()) }
            rewriteIndex(pack, edit)
            replies["/pack"] = MockResponse().setBody(Buffer().write(pack.readBytes()))
            reply("/api/book/refresh", """{"ok":true,"book_version":4,"pack_url":"${server.url("/pack")}"}""")
            SyncEngine.run(app, launch = true)
        }
        // The unedited pack is still version 3, so it is refused. A version 4 index without
        // index.html is also refused. Only a version 4 index that keeps index.html is installed.
        offer { it }
        assertEquals(3, store.packVersion)
        offer { it.replace("\"version\":3", "\"version\":4").replace("\"index.html\"", "\"other.html\"") }
        assertEquals(3, store.packVersion)
        offer { it.replace("\"version\":3", "\"version\":4") }
        assertEquals(4, store.packVersion)
        assertEquals(4, PackManager.get(app, store)!!.version)
    }
}

/*
 * Drives BookActivity under Robolectric. The tests call its WebViewClient directly to check that
 * pack pages are served, missing pages get 404 and outside links go to another app. They also
 * cover Back walking WebView history, the lock overlay and its retry, the one-time update dialog,
 * the secure-window flag, and the JavaScript bridge that queues progress, answers, task results
 * and state into syncs. Most tests open the screen through book(), which waits for the first sync.
 */
package com.brilelin.fizika

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.WindowManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.TimeUnit

class BookTest : AppTest() {
    /**
     * A main-frame GET with a gesture, so the client's intercept and override methods can be
     * called without a real page load.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun BookActivity.web() = findViewById<WebView>(R.id.webview)

    @Test fun bookServesPackKeepsOutsideLinksOutsideAndBackWalksHistory() {
        seed()
        val act = book().get()
        val web = shadowOf(act.web())
        assertEquals(Config.BOOK_START, web.lastLoadedUrl)
        val client = web.webViewClient
        // The start URL is answered from the pack as HTML whose body holds the book heading.
        val page = client.shouldInterceptRequest(act.web(), request(Config.BOOK_START))!!
        assertEquals("text/html", page.mimeType)
        assertTrue(page.data.readBytes().decodeToString().contains("<h1>Fizika</h1>"))
        // An in-origin path missing from the pack must give a 404 response rather than null.
        assertEquals(404, client.shouldInterceptRequest(act.web(), request("${Config.BOOK_ORIGIN}/book/yox.html"))!!.statusCode)
        // false lets the WebView load book pages itself. An outside URL returns true and is handed
        // to a VIEW intent instead.
        assertFalse(client.shouldOverrideUrlLoading(act.web(), request("${Config.BOOK_ORIGIN}/book/ch1.html")))
        assertTrue(client.shouldOverrideUrlLoading(act.web(), request("https://example.org/")))
        assertEquals(Uri.parse("https://example.org/"), shadowOf(act).nextStartedActivity.data)
        // With history available, Back must call goBack once and leave the activity running.
        web.setCanGoBack(true)
        act.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(act.isFinishing)
    }

    @Test fun lockShowsReasonRetrySyncsDownloadOpensApkAndAccountOpens() {
        val store = seed()
        // A revoked status set before opening must show the lock with the revoked title.
        store.status = "revoked"
        val act = book().get()
        val lock = act.findViewById<View>(R.id.lock)
        assertEquals(View.VISIBLE, lock.visibility)
        assertEquals(act.getString(R.string.lock_revoked_title), act.findViewById<TextView>(R.id.lockTitle).text.toString())
        // Retry syncs again. When refresh returns an active licence, the lock hides and the page
        // reloads exactly once.
        reply("/api/book/refresh", """{"ok":true,"license":{"status":"active"}}""")
        act.findViewById<Button>(R.id.lockRetry).performClick()
        waitFor("kilid açılır") { lock.visibility == View.GONE }
        assertEquals(1, shadowOf(act.web()).reloadInvocations)
        // With appMin set above the running version, Retry is expected to open the APK URL instead
        // of syncing.
        store.appMin = "2.0"; store.apkUrl = "https://books.example/fizika.apk"
        act.findViewById<Button>(R.id.lockRetry).performClick()
        assertEquals(Uri.parse(store.apkUrl), shadowOf(act).nextStartedActivity.data)
        act.findViewById<Button>(R.id.lockAccount).performClick()
        assertEquals(AccountActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
    }

    @Test fun updateIsOfferedOnceWithNotes() {
        seed()
        // Refresh reports a newer version with notes, and the dialog text must contain both.
        reply("/api/book/refresh", """{"ok":true,"app":{"latest":"1.1","apk_url":"https://books.example/fizika.apk","notes":"Yeni fəsil"}}""")
        val c = book()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val text = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
        assertTrue(text, text.contains("1.1") && text.contains("Yeni fəsil"))
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // Pause and resume start a second sync. Once it has reached the server, the shown-dialog
        // count must still be one, so the same version is not offered twice.
        c.pause().resume()
        waitFor("ikinci sinxron") { paths().contains("/api/book/sync") }
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    @Test fun screenIsSecureUntilLicenceAllowsCasting() {
        seed()
        reply("/api/book/refresh", """{"ok":true,"license":{"allow_cast":true}}""")
        // Built directly instead of through book(), so FLAG_SECURE is checked before the first
        // sync finishes.
        val c = org.robolectric.Robolectric.buildActivity(BookActivity::class.java).setup()
        assertTrue(c.get().window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        // Once refresh grants allow_cast, the flag must be cleared.
        waitFor("icazə") { c.get().window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE == 0 }
    }

    @Test fun bridgeKeepsProgressAnswersTasksAndStateAndSyncs() {
        val store = seed()
        reply("/api/book/sync", """{"ok":true,"tasks":[{"id":7},{"id":8}]}""")
        val act = book().get()
        // Drains the requests made while opening, so the next take sees the sync caused by the
        // bridge calls.
        paths()
        val bridge = shadowOf(act.web()).getJavascriptInterface("BrileLinFizika") as BookActivity.Bridge
        assertEquals(store.name, JSONObject(bridge.getLicense()).getString("name"))
        bridge.onProgress("kinematika", 1, """{"percent":50}""")
        bridge.onAnswer("kinematika", 1, """{"q":3,"answer":"b"}""")
        bridge.onTaskDone(7, """{"task_id":7,"right":3,"total":4}""")
        // The three bridge calls must arrive together in one sync body, each kind in its own
        // array.
        val sent = take("/api/book/sync")
        assertEquals("kinematika", sent.getJSONArray("progress").getJSONObject(0).getString("slug"))
        assertEquals(1, sent.getJSONArray("answers").length())
        assertEquals(7, sent.getJSONArray("task_results").getJSONObject(0).getInt("task_id"))
        waitFor("sinxron bitdi") { !Outbox.hasPending(app) }
        // Both tasks from the sync reply must be kept and returned by getTasks.
        val tasks = JSONArray(bridge.getTasks())
        assertEquals(2, tasks.length())
        bridge.onState("""[{"k":"p1","t":5,"v":"səh.3"}]""")
        assertTrue(bridge.getState().contains("səh.3"))
        // idleFor advances the looper clock. After 24 seconds no state sync has been sent. One
        // more second makes 25, and a sync carrying the state entry follows.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(24, TimeUnit.SECONDS)
        assertEquals(emptyList<String>(), paths())
        shadowOf(android.os.Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        assertEquals("p1", take("/api/book/sync").getJSONArray("state").getJSONObject(0).getString("k"))
        bridge.openAccount()
        assertEquals(AccountActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
        // logout through the bridge must show the confirmation dialog.
        bridge.logout()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }
}

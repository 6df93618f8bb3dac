/*
 * Drives AccountActivity under Robolectric against the mock server that AppTest sets up per test.
 * The tests cover licence and student display, linking and unlinking, sync errors, the update
 * intent, and the logout dialog online, offline and when refused. Each test starts from seed(),
 * queues canned replies with reply(), and checks what was sent with paths() and take(), what was
 * toasted, and which activity was started.
 */
package com.brilelin.fizika

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class AccountTest : AppTest() {
    /**
     * setup() runs create, start and resume, so refresh has already filled the views when this
     * returns.
     */
    private fun account() = Robolectric.buildActivity(AccountActivity::class.java).setup().get()
    private fun AccountActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun AccountActivity.click(id: Int) = findViewById<View>(id).performClick()

    @Test fun accountShowsLicenceAndStudentLinksUnlinksAndGoesBack() {
        val store = seed()
        // Set before the activity is built, so the first refresh already shows a linked student
        // and hides the link form.
        store.studentJson = """{"name":"Aysel","group":"9A"}"""
        val act = account()
        assertEquals("Aysel Məmmədova", act.text(R.id.licName))
        assertTrue(act.text(R.id.licInfo).contains("FZK-AAAA-BBBB-CCCC"))
        assertEquals("Aysel · 9A", act.text(R.id.studentInfo))
        assertEquals(View.GONE, act.findViewById<View>(R.id.linkForm).visibility)
        assertEquals(View.GONE, act.findViewById<View>(R.id.update).visibility)
        // No reply is queued for unlink, so it gets the default {"ok":true}. The form reappearing
        // shows the store no longer holds a student.
        act.click(R.id.unlink)
        waitFor("ayrıldı") { act.findViewById<View>(R.id.linkForm).visibility == View.VISIBLE }
        assertEquals(listOf("/api/book/unlink-student"), paths())
        assertEquals(act.getString(R.string.acc_student_text), act.text(R.id.studentInfo))
        // Both fields are still empty, so no request may reach the server.
        act.click(R.id.link)
        assertEquals(emptyList<String>(), paths())
        act.findViewById<EditText>(R.id.email).setText("aysel@example.org")
        act.findViewById<EditText>(R.id.password).setText("gizli")
        // A 403 body with a message is expected to surface as an ApiException whose message is
        // toasted verbatim.
        reply("/api/book/link-student", """{"ok":false,"error":"bad_login","message":"Parol səhvdir."}""", 403)
        act.click(R.id.link)
        waitFor("imtina") { ShadowToast.getTextOfLatestToast() == "Parol səhvdir." }
        // The student object has a teacher and no group, and the label is expected to use the
        // teacher after the separator.
        reply("/api/book/link-student", """{"ok":true,"student":{"name":"Aysel","teacher":"Səbinə"}}""")
        act.click(R.id.link)
        waitFor("bağlandı") { act.text(R.id.studentInfo) == "Aysel · Səbinə" }
        // take skips requests to other paths and reads the next link-student body; the password
        // must arrive unchanged.
        assertEquals("gizli", take("/api/book/link-student").getString("password"))
        act.click(R.id.back)
        assertTrue(act.isFinishing)
    }

    @Test fun accountSyncUpdateAndLogoutControls() {
        val store = seed()
        store.appLatest = "1.1"; store.apkUrl = "https://books.example/fizika.apk"
        val act = account()
        // performClick fires the listener whether or not the button is visible. The started intent
        // must carry apkUrl as its data.
        act.click(R.id.update)
        assertEquals(store.apkUrl, shadowOf(act).nextStartedActivity.dataString)
        // A 500 with a message on sync is expected to reach the Failed branch, so the toast shows
        // the server message.
        reply("/api/book/sync", """{"ok":false,"error":"server_error","message":"Sonra"}""", 500)
        act.click(R.id.sync)
        waitFor("xəta") { ShadowToast.getTextOfLatestToast() == "Sonra" }
        // A 401 invalid_token from refresh is expected to end the sync as LoggedOut, which starts
        // ActivateActivity.
        reply("/api/book/refresh", """{"ok":false,"error":"invalid_token"}""", 401)
        act.click(R.id.sync)
        waitFor("çıxdı") { shadowOf(act).peekNextStartedActivity()?.component?.className == ActivateActivity::class.java.name }
    }

    @Test fun logoutDrainsQueuesDeactivatesWipesAndReturnsToActivation() {
        val store = seed()
        // Puts the pack file in place so the test can check that logout deletes it.
        PackManager.ensureFromAssets(app, store)
        Outbox.addAnswer(app, "optika", 2, """{"q":1}""")
        val act = account()
        act.click(R.id.logout)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val text = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
        // The confirmation text must count the one queued answer.
        assertTrue(text, text.contains(act.getString(R.string.out_pending, 1)))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("aktivasiya") { shadowOf(act).peekNextStartedActivity()?.component?.className == ActivateActivity::class.java.name }
        // The queue is flushed with sync before deactivate. Afterwards the store, outbox and pack
        // file are all expected to be cleared.
        assertEquals(listOf("/api/book/sync", "/api/book/deactivate"), paths())
        assertFalse(store.isActivated || Outbox.hasPending(app) || PackManager.file(app).exists())
    }

    @Test fun logoutOfflineOrRefusedKeepsEverything() {
        val store = seed()
        Outbox.addAnswer(app, "optika", 2, """{"q":1}""")
        val act = account()
        act.click(R.id.logout)
        val ok = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)
        online(false)
        ok.performClick()
        // The confirm button is expected to be disabled while logout runs and re-enabled when it
        // fails, so isEnabled marks the end of the attempt.
        waitFor("offline") { ok.isEnabled }
        assertEquals(act.getString(R.string.out_no_net), ShadowToast.getTextOfLatestToast())
        assertTrue(Outbox.hasPending(app))
        online(true)
        // Online again, but the server refuses deactivation. The licence must stay activated and
        // no activity may start.
        reply("/api/book/deactivate", """{"ok":false,"error":"server_error","message":"Sonra"}""", 500)
        ok.performClick()
        waitFor("imtina") { ShadowToast.getTextOfLatestToast() == "Sonra" && ok.isEnabled }
        assertTrue(store.isActivated)
        assertEquals(null, shadowOf(act).peekNextStartedActivity())
    }
}

/*
 * Tests app startup and activation. Creating the app must schedule the unique sync work, and the
 * launcher routes to activation or to the book depending on whether a licence exists. The
 * activation screen must reject malformed codes and missing network before sending anything, show
 * server refusals, and wipe an activation that comes back without a content key. A full activation
 * must store the licence, clear the previous student's queued data, sync and open the book.
 */
package com.brilelin.fizika

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class StartTest : AppTest() {
    /**
     * Builds the launcher and returns the class name of the activity it started.
     */
    private fun launched(): String =
        shadowOf(Robolectric.buildActivity(LauncherActivity::class.java).setup().get()).nextStartedActivity.component!!.className

    @Test fun appSchedulesSyncAndLauncherRoutesByActivation() {
        // The application is created before the test body runs, so exactly one unique
        // "fizika-sync" work entry must already exist.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("fizika-sync").get().size)
        assertEquals(ActivateActivity::class.java.name, launched())
        seed()
        assertEquals(BookActivity::class.java.name, launched())
    }

    @Test fun activationRejectsBadCodeNoNetworkRefusalAndHalfLicence() {
        val act = Robolectric.buildActivity(ActivateActivity::class.java).setup().get()
        val code = act.findViewById<EditText>(R.id.code)
        val button = act.findViewById<Button>(R.id.activate)
        val status = act.findViewById<TextView>(R.id.status)
        // The last group has three characters, so the code is rejected without a request.
        code.setText("FZK-1234-ABCD-567")
        button.performClick()
        assertEquals(act.getString(R.string.act_bad_code), status.text.toString())
        // Lowercase letters and spaces are accepted. take below shows the code sent as
        // FZK-1234-ABCD-5678.
        code.setText("fzk 1234-abcd 5678")
        online(false); button.performClick()
        assertEquals(act.getString(R.string.act_no_net), status.text.toString())
        online(true)
        reply("/api/book/activate", """{"ok":false,"error":"invalid_code","message":"Kod etibarsızdır."}""", 403)
        button.performClick()
        waitFor("imtina") { status.text.toString() == "Kod etibarsızdır." }
        assertEquals("FZK-1234-ABCD-5678", take("/api/book/activate").getString("code"))
        // Server təsdiqlədi, amma açar vermədi: yarımçıq lisenziya silinir.
        reply("/api/book/activate", """{"ok":true,"token":"t1"}""")
        // ok with a token but no content_key is expected to clear the token and leave the app not
        // activated.
        button.performClick()
        waitFor("natamam cavab") { button.isEnabled && status.text.contains("açar yoxdur") }
        assertEquals("", LicenseStore.get(app).token)
        assertFalse(LicenseStore.get(app).isActivated)
    }

    @Test fun activationStoresLicenceWipesOldStudentCopiesPackSyncsAndOpensBook() {
        // A previous code plus a queued answer and state entry are set up, and activating a
        // different code must clear them.
        StateStore.setLastCode(app, "FZK-OLD0-OLD0-OLD0")
        Outbox.addAnswer(app, "kinematika", 1, """{"q":1}""")
        StateStore.onState(app, """[{"k":"p1","t":1}]""")
        reply("/api/book/activate", """{"ok":true,"token":"t1","content_key":"$KEY","license":{"name":"Aysel"}}""")
        val act = Robolectric.buildActivity(ActivateActivity::class.java).setup().get()
        act.findViewById<EditText>(R.id.code).setText("FZK-1234-ABCD-5678")
        act.findViewById<Button>(R.id.activate).performClick()
        waitFor("kitab") { shadowOf(act).peekNextStartedActivity()?.component?.className == BookActivity::class.java.name }
        val store = LicenseStore.get(app)
        assertTrue(store.isActivated)
        assertEquals("Aysel", store.name)
        assertEquals("FZK-1234-ABCD-5678", StateStore.lastCode(app))
        // Activation is followed by refresh and then sync, in that order.
        assertEquals(listOf("/api/book/activate", "/api/book/refresh", "/api/book/sync"), paths())
        assertEquals("[]", StateStore.getStateJson(app))
        assertFalse(Outbox.hasPending(app))
        // The pack on disk must open with the stored content key and report version 3.
        assertEquals(3, Pack.open(PackManager.file(app), store.contentKey).use { it.version })
    }
}

/*
 * Shows the licence, student and app details kept in LicenseStore, and lets the user link or
 * unlink a student account, run a sync, open the update link and log out. Every handler reads or
 * writes the one store fetched in onCreate. refresh rebuilds the whole screen from that store on
 * each resume, and again after every server call or sync. Server work runs on the IO dispatcher
 * inside lifecycleScope, so it is cancelled with the activity, and views are touched only after
 * control returns to the main thread. A sync that ends in LoggedOut leaves this screen for
 * activation instead of refreshing.
 */
package com.brilelin.fizika

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Hesab ekranı: lisenziya və şagird məlumatı, şagird hesabının bağlanması, sinxron, yeniləmə, çıxış. */
class AccountActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate before any listener can run; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var store: LicenseStore

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account)
        store = LicenseStore.get(this)
        findViewById<Button>(R.id.back).setOnClickListener { finish() }
        findViewById<Button>(R.id.link).setOnClickListener { link() }
        findViewById<Button>(R.id.unlink).setOnClickListener { call { Api.unlinkStudent(this, store) } }
        findViewById<Button>(R.id.sync).setOnClickListener { sync() }
        findViewById<Button>(R.id.update).setOnClickListener {
            // Opens apkUrl in whatever app handles a VIEW intent. A missing handler or bad URL is
            // swallowed, so the click then does nothing.
            try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(store.apkUrl))) } catch (_: Exception) {}
        }
        findViewById<Button>(R.id.logout).setOnClickListener { LogoutFlow.confirm(this) }
    }

    override fun onResume() {
        super.onResume()
        // Refreshing here rather than only in onCreate picks up store changes made while another
        // screen was in front.
        refresh()
    }

    /** Ekrandakı mətnləri və görünüşləri LicenseStore-dan yenidən qurur. */
    private fun refresh() {
        findViewById<TextView>(R.id.licName).text = store.name
        findViewById<TextView>(R.id.licInfo).text = "Kod: ${store.code}\nTelefon: ${store.phone}\n" +
            "Verilib: ${store.issuedAt}\nBitir: ${store.expiresAt}\nStatus: ${store.status}\n" +
            "Cihazlar: ${store.devicesUsed} / ${store.devicesMax}"
        // An empty label means no student is linked. This one value picks the text, shows the link
        // form and hides unlink, or the reverse, so the two controls are never visible together.
        val student = store.studentLabel()
        findViewById<TextView>(R.id.studentInfo).text = student.ifEmpty { getString(R.string.acc_student_text) }
        findViewById<View>(R.id.linkForm).visibility = if (student.isEmpty()) View.VISIBLE else View.GONE
        findViewById<View>(R.id.unlink).visibility = if (student.isEmpty()) View.GONE else View.VISIBLE
        findViewById<View>(R.id.update).visibility = if (store.updateAvailable(this)) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.appInfo).text =
            "Versiya: ${DeviceId.appVersion(this)}\nOnlayn yoxlamadan bəri: ${store.daysOffline()} gün"
    }

    private fun link() {
        // Only the email is trimmed; spaces in the password are sent as typed.
        val email = findViewById<EditText>(R.id.email).text.toString().trim()
        val password = findViewById<EditText>(R.id.password).text.toString()
        // Returning here means no request is made when either field is blank.
        if (email.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "E-poçt və parolu daxil edin.", Toast.LENGTH_SHORT).show(); return
        }
        call { Api.linkStudent(this, store, email, password) }
    }

    /** Server çağırışı arxa planda; cavab LicenseStore-a yazılır, xəta mesajı göstərilir. */
    private fun call(request: () -> JSONObject) {
        // The request lambda and applyServer both run on the IO thread, so the response is stored
        // before refresh reads it. An ApiException becomes a long toast with its message. refresh
        // runs after success and after that failure alike.
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) { store.applyServer(request()) }
            } catch (e: ApiException) {
                Toast.makeText(this@AccountActivity, e.message, Toast.LENGTH_LONG).show()
            }
            refresh()
        }
    }

    private fun sync() {
        lifecycleScope.launch {
            val out = withContext(Dispatchers.IO) {
                // launch = true is passed on this manual sync; any exception is folded into
                // Offline, so the when below only sees SyncEngine outcomes.
                try { SyncEngine.run(this@AccountActivity, launch = true) }
                catch (e: Exception) { SyncEngine.Outcome.Offline }
            }
            when (out) {
                is SyncEngine.Outcome.LoggedOut -> {
                    // NEW_TASK with CLEAR_TASK drops the whole back stack, so Back cannot return
                    // to the book. return@launch skips refresh on the finishing activity.
                    startActivity(Intent(this@AccountActivity, ActivateActivity::class.java).addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                    finish(); return@launch
                }
                is SyncEngine.Outcome.Failed -> Toast.makeText(this@AccountActivity, out.e.message, Toast.LENGTH_LONG).show()
                is SyncEngine.Outcome.Offline -> Toast.makeText(this@AccountActivity, R.string.net_none, Toast.LENGTH_SHORT).show()
                else -> {}
            }
            // Runs for Success, Failed and Offline alike, so data written by a partial sync is
            // still shown.
            refresh()
        }
    }
}

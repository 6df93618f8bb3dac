/*
 * Runs a confirmed logout. A dialog shows the number of unsent items, and its positive button
 * starts a coroutine on the activity's lifecycle scope. That coroutine flushes pending answers in
 * repeated sync rounds, deactivates the device on the server, and only then wipes local stores and
 * web storage before reopening activation. A failure before the wipe calls fail, which leaves the
 * dialog open so the user can retry.
 */
package com.brilelin.fizika

import android.content.Intent
import android.webkit.WebStorage
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Çıxış: silməzdən əvvəl göndərilməmiş cavabları serverə boşaldır,
 * cihazı serverdə deaktiv edir, sonra yerli datanı silir.
 */
object LogoutFlow {

    fun confirm(act: AppCompatActivity, beforeWipe: (() -> Unit)? = null) {
        val app = act.applicationContext
        // Sums the Outbox and StateStore counts; if either throws, the count becomes 0 and the
        // pending note is left out.
        val pending = try { Outbox.pendingAnswers(app) + StateStore.pendingCount(app) } catch (e: Exception) { 0 }
        val msg = act.getString(R.string.out_text) +
            if (pending > 0) "\n\n" + act.getString(R.string.out_pending, pending) else ""

        val dlg = AlertDialog.Builder(act)
            .setTitle(R.string.out_title)
            .setMessage(msg)
            .setNegativeButton(R.string.out_cancel, null)
            .setPositiveButton(R.string.out_go, null)
            .create()
        dlg.show()

        // The listener is attached after show(), since getButton returns the button only then, and
        // replacing the null builder listener keeps the dialog from closing itself on click.
        val ok = dlg.getButton(AlertDialog.BUTTON_POSITIVE)
        ok.setOnClickListener {
            // Disabling the button and making the dialog non-cancelable blocks a second run while
            // one is in flight; fail reverses both.
            ok.isEnabled = false
            dlg.setCancelable(false)
            run(act, dlg, ok, beforeWipe)
        }
    }

    private fun run(act: AppCompatActivity, dlg: AlertDialog, ok: Button, beforeWipe: (() -> Unit)?) {
        act.lifecycleScope.launch {
            val app = act.applicationContext
            if (!Api.online(app)) { fail(act, dlg, ok, act.getString(R.string.out_no_net)); return@launch }

            ok.text = act.getString(R.string.out_sending)
            val store = LicenseStore.get(app)

            // 1) BÜTÜN göndərilməmiş cavabları boşalt, hər dövrədən sonra qalanını yoxla.
            var complete = true
            var licIssue = false
            withContext(Dispatchers.IO) {
                // A round ends the loop early on LoggedOut, on Failed or Offline, or once neither
                // store has pending data; a thrown exception counts as Offline.
                repeat(MAX_ROUNDS) {
                    val out = try { SyncEngine.run(app, flush = true) } catch (e: Exception) { SyncEngine.Outcome.Offline }
                    // A lost license skips server deactivation but still lets the wipe proceed.
                    if (out is SyncEngine.Outcome.LoggedOut) { licIssue = true; return@withContext }
                    if (out is SyncEngine.Outcome.Failed || out is SyncEngine.Outcome.Offline) { complete = false; return@withContext }
                    val left = Outbox.hasPending(app) || StateStore.hasPending(app)
                    if (!left) return@withContext
                }
            }
            // Stops only when flushing failed and the license is still valid.
            if (!complete && !licIssue) { fail(act, dlg, ok, act.getString(R.string.out_no_net)); return@launch }

            // 2) çıxış — cihazı serverdə deaktiv edir.
            ok.text = act.getString(R.string.out_leaving)
            if (!licIssue) {
                // Yields null on success or an "invalid_token" ApiException; any other
                // ApiException yields its message, and other exceptions yield the no-network text.
                val err = withContext(Dispatchers.IO) {
                    try { Api.deactivate(app, store); null }
                    catch (e: ApiException) { if (e.code == "invalid_token") null else e.message ?: "Xəta" }
                    catch (e: Exception) { act.getString(R.string.out_no_net) }
                }
                if (err != null) { fail(act, dlg, ok, err); return@launch }
            }

            // 3) SİL — yalnız köçürmə + çıxış uğurlu olduqdan sonra.
            try { beforeWipe?.invoke() } catch (_: Exception) {}
            withContext(Dispatchers.IO) {
                store.clear()
                Outbox.clearAll(app)
                StateStore.clear(app)
                StateStore.setLastCode(app, "")
                PackManager.reset(app)
            }
            // Clears WebView storage on the calling thread, ignoring any error.
            try { WebStorage.getInstance().deleteAllData() } catch (_: Exception) {}

            try { dlg.dismiss() } catch (_: Exception) {}
            Toast.makeText(act, R.string.out_done, Toast.LENGTH_SHORT).show()

            // 4) təzə, steril vəziyyətdə aktivləşməyə qaytar
            act.startActivity(
                Intent(act, ActivateActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            act.finish()
        }
    }

    /**
     * Restores the label, enabled state and cancelability changed in confirm and run.
     */
    private fun fail(act: AppCompatActivity, dlg: AlertDialog, ok: Button, msg: String) {
        ok.isEnabled = true
        ok.text = act.getString(R.string.out_go)
        dlg.setCancelable(true)
        Toast.makeText(act, msg, Toast.LENGTH_LONG).show()
    }

    /**
     * Upper bound on flush rounds before deactivation is attempted.
     */
    private const val MAX_ROUNDS = 5
}

/*
 * Activates a license code and then opens the book screen. activate() normalizes the typed code
 * and checks connectivity. It then runs the server call and all storage writes on the IO
 * dispatcher, switching to Main only to update the status text and clear web storage. If a
 * different code was activated before, saved state, the outbox and web storage are wiped before
 * the new code is recorded. A thrown exception clears the license store and shows a message.
 */
package com.brilelin.fizika

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebStorage
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ActivateActivity : AppCompatActivity() {
    private lateinit var code: EditText
    private lateinit var btn: Button
    lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_activate)
        code = findViewById(R.id.code); btn = findViewById(R.id.activate); status = findViewById(R.id.status)
        findViewById<TextView>(R.id.help).setOnClickListener {
            // Launch failures are swallowed, so the tap does nothing when no app can open the
            // link.
            try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://help.example/"))) } catch (e: Exception) {}
        }
        btn.setOnClickListener { activate() }
    }

    // FZK-XXXX-XXXX-XXXX formatına gətir (istifadəçi boşluq/-siz də yaza bilər)
    private fun normalize(raw: String): String? {
        // Uppercasing before filtering keeps lowercase letters, while spaces, dashes and other
        // symbols are dropped.
        val cleaned = raw.uppercase().replace(Regex("[^A-Z0-9]"), "")
        // Accepts only 15 alphanumerics starting with FZK, e.g. "fzk 1234-abcd 5678" becomes
        // "FZK-1234-ABCD-5678"; anything else returns null.
        if (cleaned.length != 15 || !cleaned.startsWith("FZK")) return null
        // The twelve characters after the prefix are split into three groups of four.
        return "FZK-" + cleaned.substring(3, 7) + "-" + cleaned.substring(7, 11) + "-" + cleaned.substring(11, 15)
    }

    private fun activate() {
        val activationCode = normalize(code.text.toString())
        if (activationCode == null) { status.text = getString(R.string.act_bad_code); return }
        if (!Api.online(this)) { status.text = getString(R.string.act_no_net); return }
        // The button stays disabled during the request and is re-enabled only in the catch blocks,
        // because on success the activity finishes.
        btn.isEnabled = false; status.text = getString(R.string.act_working)
        lifecycleScope.launch {
            try {
                val store = LicenseStore.get(this@ActivateActivity)
                withContext(Dispatchers.IO) {
                    val r = Api.activate(this@ActivateActivity, activationCode)
                    // Yalnız server təsdiqindən sonra yaz; xəta olarsa lisenziya aşağıda silinir.
                    store.token = r.optString("token"); store.code = activationCode; store.stateSince = 0
                    // Yeni şagird? Köhnə şagirdin istilik/saxlanım/müddəti qalmasın.
                    val prevCode = StateStore.lastCode(this@ActivateActivity)
                    // An empty last code skips the wipe, so data already on the device is kept.
                    if (prevCode.isNotEmpty() && prevCode != activationCode) {
                        StateStore.clear(this@ActivateActivity)
                        Outbox.clearAll(this@ActivateActivity)
                        withContext(Dispatchers.Main) { try { WebStorage.getInstance().deleteAllData() } catch (_: Exception) {} }
                    }
                    StateStore.setLastCode(this@ActivateActivity, activationCode)
                    store.applyServer(r)
                    // This check runs after applyServer, and throwing here sends control to the
                    // catch blocks, which clear the token and code already written.
                    if (!store.isActivated) throw ApiException("bad_response", "Server natamam cavab verdi (açar yoxdur).")
                    withContext(Dispatchers.Main) { status.text = getString(R.string.act_preparing) }
                    // İlk quraşdırma: kitabı açmazdan əvvəl paketi assets-dən yaz və sinxronu işə sal.
                    PackManager.ensureFromAssets(this@ActivateActivity, store)
                    // Sync errors are ignored, so activation succeeds even if the first sync
                    // fails, but an exception from ensureFromAssets aborts activation.
                    try { SyncEngine.run(this@ActivateActivity, true) } catch (_: Exception) {}
                }
                // Server lisenziyanı təsdiqlədi — istifadəçini kitaba burax.
                startActivity(Intent(this@ActivateActivity, BookActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                finish()
            } catch (e: ApiException) {
                LicenseStore.get(this@ActivateActivity).clear()  // yarımçıq açarı silir
                status.text = e.message; btn.isEnabled = true
            } catch (e: Exception) {
                LicenseStore.get(this@ActivateActivity).clear()
                // When the exception has no message, the class name is shown instead.
                status.text = "Xəta: " + (e.message ?: e.javaClass.simpleName); btn.isEnabled = true
            }
        }
    }
}

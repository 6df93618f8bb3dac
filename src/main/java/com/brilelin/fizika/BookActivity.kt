/*
 * Shows a book pack in a WebView and locks it behind the license data in LicenseStore.
 * WebViewAssetLoader serves book URLs from the pack that PackManager returns. onCreate sends an
 * unactivated user to ActivateActivity before any view is bound; otherwise it sets up the WebView
 * and either restores it or loads the start page. Each onResume checks activation again, applies
 * the lock overlay and runs SyncEngine on the IO dispatcher, then passes any returned state to the
 * page through TCSync.receive. The Bridge inner class carries calls from the page to local stores,
 * and those calls can start syncs.
 */
package com.brilelin.fizika

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.webkit.WebViewAssetLoader

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONException
import org.json.JSONObject

/** Экран книги: WebView с паком, лицензионный лок и синхронизация состояния. */
class BookActivity : AppCompatActivity() {

    /**
     * Only set when onCreate gets past the activation check, so other methods test
     * ::webView.isInitialized first.
     */
    private lateinit var webView: WebView
    private lateinit var progress: ProgressBar
    private lateinit var lock: View
    private lateinit var store: LicenseStore
    /**
     * Starts false, so only the first sync of this activity instance passes launch = true; later
     * resumes pass false.
     */
    private var launched = false
    /**
     * Main-looper handler, so the debounced sync posts to the UI thread and can be cancelled with
     * removeCallbacks.
     */
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Runs SyncEngine with flush = true on the IO dispatcher; any exception becomes Offline, which
     * deliverState ignores.
     */
    private val stateSyncRun = Runnable {
        lifecycleScope.launch {
            val out = withContext(Dispatchers.IO) {
                try { SyncEngine.run(this@BookActivity, flush = true) }
                catch (e: Exception) { SyncEngine.Outcome.Offline }
            }
            deliverState(out)
        }
    }
    /**
     * Debounce: each call cancels the pending run and reposts it 25 s later, so state writes at 0,
     * 3 and 10 s produce a single sync at 35 s.
     */
    private fun scheduleStateSync() { ui.removeCallbacks(stateSyncRun); ui.postDelayed(stateSyncRun, 25_000) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before applySecure, which reads allowCast from the store.
        store = LicenseStore.get(this)
        // Called before setContentView, so the secure flag is already set when the layout is
        // attached.
        applySecure()
        setContentView(R.layout.activity_book)
        // Returns before any view lookups, which leaves webView and lock unset for onResume and
        // the other guards to detect.
        if (!store.isActivated) { goActivate(); return }

        webView = findViewById(R.id.webview)
        progress = findViewById(R.id.progress)
        lock = findViewById(R.id.lock)
        findViewById<Button>(R.id.lockRetry).setOnClickListener { retry() }
        findViewById<Button>(R.id.lockAccount).setOnClickListener { openAccount() }

        // The handler gets a lambda rather than a pack, so PackManager.get runs only when the
        // handler calls it.
        val assetLoader = WebViewAssetLoader.Builder()
            .addPathHandler(Config.BOOK_PATH, PackPathHandler { PackManager.get(this, store) })
            .build()
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            // без HTTP-кэша WebView: файлы книги отдаёт PackPathHandler
            cacheMode = WebSettings.LOAD_NO_CACHE
            // File and content URLs are shut off; book files reach the page only through the asset
            // loader.
            allowFileAccess = false
            allowContentAccess = false
            loadWithOverviewMode = true
            useWideViewPort = true
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            // Fixes text zoom at 100 percent, so the page's own sizes apply.
            textZoom = 100
        }
        // The long-click listener returns true, which consumes the event.
        webView.isLongClickable = false
        webView.setOnLongClickListener { true } // без выделения/копирования/share
        // Makes every @JavascriptInterface method of Bridge callable from the page as
        // window.BrileLinFizika.
        webView.addJavascriptInterface(Bridge(), "BrileLinFizika")
        webView.webChromeClient = WebChromeClient()
        webView.webViewClient = object : WebViewClient() {
            // Every request goes to the asset loader; a null result lets the WebView load the URL
            // itself.
            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest): WebResourceResponse? =
                assetLoader.shouldInterceptRequest(request.url)

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest): Boolean {
                val url = request.url
                // URLs under the book origin stay in the WebView. Returning true for any other URL
                // cancels it here, even when no app could open it and the exception is swallowed.
                if (url.toString().startsWith(Config.BOOK_ORIGIN)) return false
                // любая внешняя ссылка → во внешнем приложении
                try { startActivity(Intent(Intent.ACTION_VIEW, url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                catch (e: Exception) {}
                return true
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                progress.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView?, url: String?) { progress.visibility = View.GONE }
        }

        // назад — по истории WebView, пока лок скрыт
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // While the lock is shown, back never walks the page history. Disabling this
                // callback and dispatching again lets the default back action run.
                if (lock.visibility != View.VISIBLE && webView.canGoBack()) webView.goBack()
                else { isEnabled = false; onBackPressedDispatcher.onBackPressed() }
            }
        })

        // After recreation, the saved history is restored instead of loading the start page again.
        if (savedInstanceState != null) webView.restoreState(savedInstanceState)
        else webView.loadUrl(Config.BOOK_START)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (::webView.isInitialized) webView.saveState(outState)
    }

    override fun onResume() {
        super.onResume()
        if (!::webView.isInitialized) return
        if (!store.isActivated) { goActivate(); return }
        // Applies the lock from the stored state first, so the overlay is correct before the
        // network answers.
        applyLock()

        lifecycleScope.launch {
            // launched is read and set before the IO switch, so only the first resume of this
            // instance sends launch = true.
            val wasLaunched = launched
            launched = true
            // оффлайн/сеть сбоит — ничего не падает, работаем на локальном состоянии
            val out = withContext(Dispatchers.IO) {
                try { SyncEngine.run(this@BookActivity, launch = !wasLaunched) }
                catch (e: Exception) { SyncEngine.Outcome.Offline }
            }
            // Logged out: leave for activation and skip the UI updates below.
            if (out is SyncEngine.Outcome.LoggedOut) { goActivate(); return@launch }
            // Applied again after the sync so the flag, the lock and the update offer use whatever
            // the sync stored.
            applySecure(); applyLock(); maybeOfferUpdate()
            deliverState(out) // веб подхватит свежее состояние
        }
    }

    private fun applySecure() {
        // FLAG_SECURE blocks screenshots and non-secure displays unless the license allows
        // casting.
        if (!store.allowCast) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }

    private var updateOffered = false
    private fun maybeOfferUpdate() {
        // At most one offer per activity instance, and none while finishing or while the lock is
        // shown.
        if (updateOffered || isFinishing || lock.visibility == View.VISIBLE) return
        if (!store.updateAvailable(this)) return
        updateOffered = true
        // Fills in the latest and current versions; the notes are added after a blank line only
        // when not blank.
        val text = getString(R.string.upd_text, store.appLatest, DeviceId.appVersion(this)) +
            (if (store.appNotes.isNotBlank()) "\n\n${store.appNotes}" else "")
        AlertDialog.Builder(this)
            .setTitle(R.string.upd_title)
            .setMessage(text)
            .setPositiveButton(R.string.upd_now) { _, _ ->
                try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(store.apkUrl))) } catch (_: Exception) {}
            }
            .setNegativeButton(R.string.upd_later, null)
            .show()
    }

    /** Передаёт полученное при синхронизации состояние в веб-страницу. */
    private fun deliverState(out: SyncEngine.Outcome) {
        // Only Ok with a non-null state is passed on; Offline, Failed and LoggedOut are dropped.
        val ok = out as? SyncEngine.Outcome.Ok ?: return
        val state = ok.state ?: return
        if (!::webView.isInitialized) return
        // state is pasted into the script as raw source, so it must be a valid JS expression such
        // as JSON text. The window.TCSync guard makes the call do nothing on pages that do not
        // define it.
        try { webView.evaluateJavascript("window.TCSync&&TCSync.receive($state)", null) }
        catch (e: Exception) {}
    }

    override fun onStop() {
        super.onStop()
        // Cancels the pending debounced sync and hands any pending flush to SyncEngine.flushSoon.
        ui.removeCallbacks(stateSyncRun)
        try { SyncEngine.flushSoon(this) } catch (e: Exception) {}
    }

    override fun onDestroy() { if (::webView.isInitialized) webView.destroy(); super.onDestroy() }

    private fun applyLock() {
        // null means unlocked. An unknown reason still shows the lock, with whatever texts the
        // views already hold.
        val reason = store.lockReason(this)
        if (reason == null) { lock.visibility = View.GONE; return }
        val title = findViewById<TextView>(R.id.lockTitle)
        val text = findViewById<TextView>(R.id.lockText)
        val button = findViewById<Button>(R.id.lockRetry)
        when (reason) {
            "offline" -> {
                title.setText(R.string.lock_offline_title)
                text.setText(R.string.lock_offline_text)
                button.setText(R.string.lock_retry)
            }
            "expired" -> {
                title.setText(R.string.lock_expired_title)
                text.setText(R.string.lock_expired_text)
                button.setText(R.string.lock_retry)
            }
            "update" -> {
                title.setText(R.string.lock_update_title)
                text.setText(R.string.lock_update_text)
                button.setText(R.string.lock_download)
            }
            "revoked" -> {
                title.setText(R.string.lock_revoked_title)
                text.setText(R.string.lock_revoked_text)
                button.setText(R.string.lock_retry)
            }
        }
        lock.visibility = View.VISIBLE
    }

    private fun retry() {
        // Under the update lock the button (labelled download) opens apkUrl; an empty URL falls
        // through to a normal sync.
        if (store.lockReason(this) == "update" && store.apkUrl.isNotEmpty()) {
            try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(store.apkUrl))) } catch (_: Exception) {}
            return
        }
        // Checks connectivity before starting a sync, so no coroutine runs when there is no
        // network.
        if (!Api.online(this)) { Toast.makeText(this, R.string.net_none, Toast.LENGTH_SHORT).show(); return }
        lifecycleScope.launch {
            val out = withContext(Dispatchers.IO) {
                try { SyncEngine.run(this@BookActivity, launch = true) }
                catch (e: Exception) { SyncEngine.Outcome.Offline }
            }
            if (out is SyncEngine.Outcome.LoggedOut) goActivate()
            else if (out is SyncEngine.Outcome.Failed) Toast.makeText(this@BookActivity, out.e.message, Toast.LENGTH_LONG).show()
            else if (out is SyncEngine.Outcome.Offline) Toast.makeText(this@BookActivity, R.string.net_none, Toast.LENGTH_SHORT).show()
            // Re-read after any outcome. If the page is now unlocked it reloads; if it is still
            // locked, only the state is pushed.
            applyLock()
            if (lock.visibility != View.VISIBLE) webView.reload() else deliverState(out)
        }
    }

    private fun goActivate() {
        // Clearing the task keeps back from returning to this screen after activation.
        startActivity(Intent(this, ActivateActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }

    private fun openAccount() { startActivity(Intent(this, AccountActivity::class.java)) }

    /** Мост JS → нативный код: прогресс, ответы, задания и состояние сохраняются локально. */
    inner class Bridge {
        @JavascriptInterface
        fun onProgress(slug: String, topicN: Int, json: String) {
            try { Outbox.putProgress(this@BookActivity, slug, topicN, json) } catch (e: Exception) {}
        }

        @JavascriptInterface
        fun onAnswer(slug: String, topicN: Int, json: String) {
            try { Outbox.addAnswer(this@BookActivity, slug, topicN, json) } catch (e: Exception) {}
        }

        @JavascriptInterface
        fun onTaskDone(taskId: Int, json: String) {
            try { Outbox.addTaskResult(this@BookActivity, json) } catch (e: Exception) {}
            // задание выполнено — синхронизируем сразу, сеть в фоновом потоке
            runOnUiThread { lifecycleScope.launch {
                val out = withContext(Dispatchers.IO) { try { SyncEngine.run(this@BookActivity, launch = true) } catch (e: Exception) { SyncEngine.Outcome.Offline } }
                deliverState(out)
            } }
        }

        @JavascriptInterface
        fun getTasks(): String = try { Outbox.loadTasks(this@BookActivity) } catch (e: Exception) { "[]" }

        @JavascriptInterface
        @Throws(JSONException::class)
        fun getLicense(): String = JSONObject()
            .put("name", store.name)
            .put("phone", store.phone)
            .put("expires_at", store.expiresAt)
            .put("student", store.studentLabel())
            .put("version", DeviceId.appVersion(this@BookActivity))
            .toString()

        @JavascriptInterface
        fun openAccount() { runOnUiThread { this@BookActivity.openAccount() } }

        @JavascriptInterface
        fun logout() {
            runOnUiThread {
                // Once the logout is confirmed, the page is blanked so book content no longer
                // shows.
                LogoutFlow.confirm(this@BookActivity) {
                    try { webView.loadUrl("about:blank") } catch (e: Exception) {}
                }
            }
        }

        @JavascriptInterface
        fun getState(): String = try { StateStore.getStateJson(this@BookActivity) } catch (e: Exception) { "[]" }

        @JavascriptInterface
        fun onState(json: String) {
            try {
                // Only a positive count from StateStore.onState restarts the 25 s debounce; zero
                // or an exception schedules nothing.
                if (StateStore.onState(this@BookActivity, json) > 0) {
                    runOnUiThread { this@BookActivity.scheduleStateSync() }
                }
            } catch (e: Exception) {}
        }
    }
}

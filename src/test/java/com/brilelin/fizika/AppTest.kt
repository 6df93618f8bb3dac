/*
 * Base for the Robolectric tests. Before each test it starts a MockWebServer, points the app at it
 * through the fizika.base_url system property, and marks the network as connected. Canned replies
 * live in the replies map keyed by request path. The helpers read requests off the server queue,
 * spin the main looper while background work finishes, seed an activated licence, and re-seal a
 * pack's index. After each test the server stops and static singletons are nulled by reflection,
 * so state cannot leak between tests.
 */
package com.brilelin.fizika

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.work.impl.WorkManagerImpl
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Ortaq sınaq əsası: təmiz singletonlar, fizika.base_url-da sınağın öz serveri, şəbəkə "var". */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var app: Application
    lateinit var server: MockWebServer
    /** Yol → cavab; olmayan yol {"ok":true} alır. */
    val replies = HashMap<String, MockResponse>()

    @Before fun setUpApp() {
        app = RuntimeEnvironment.getApplication()
        server = MockWebServer()
        // Lookup uses the full request path, query included. Any path without a queued reply gets
        // {"ok":true}.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                replies[request.path] ?: MockResponse().setBody("""{"ok":true}""")
        }
        server.start()
        // The trailing slash is trimmed so the base URL joined with "/api/..." has no double
        // slash.
        System.setProperty("fizika.base_url", server.url("/").toString().trimEnd('/'))
        // validated stays false here, so WorkManager work is not started by the network state.
        online(true)
    }

    /** Singletonlar sınaqdan sonra sıfırlanır: növbəti sınağın App-i təzəsini qurur. */
    @After fun tearDownApp() {
        server.shutdown()
        System.clearProperty("fizika.base_url")
        // Each pair is a class and one of its static fields to null. If a field is renamed,
        // getDeclaredField throws NoSuchFieldException and every test fails in teardown.
        for ((cls, name) in listOf(LicenseStore::class.java to "inst", PackManager::class.java to "current",
                WorkManagerImpl::class.java to "sDefaultInstance", WorkManagerImpl::class.java to "sDelegatedInstance")) {
            cls.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
    }

    /** Şəbəkə; yalnız "validated" şəbəkədə WorkManager işləri başlayır. */
    fun online(on: Boolean, validated: Boolean = false) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        if (on) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        if (validated) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // Capabilities are replaced on the current active network. Passing false leaves out
        // INTERNET, so the app sees no usable connection.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    fun reply(path: String, body: String, code: Int = 200) {
        // Replaces any earlier reply for the path and keeps answering with it for the rest of the
        // test, so one reply covers repeated requests.
        replies[path] = MockResponse().setResponseCode(code).setBody(body)
    }

    /** İndiyədək serverə gələn sorğuların yolları, gəliş sırası ilə. */
    fun paths(): List<String> =
        generateSequence { server.takeRequest(0, TimeUnit.MILLISECONDS) }.map { it.path!! }.toList()

    /** Bu yola gələn növbəti sorğunun JSON gövdəsini gözləyir (başqalarını keçir). */
    fun take(path: String): JSONObject {
        while (true) {
            // Waits up to ten seconds for each request. Requests to other paths are dropped and no
            // longer show up in paths().
            val r = server.takeRequest(10, TimeUnit.SECONDS) ?: throw AssertionError("sorğu gəlmədi: $path")
            if (r.path == path) return JSONObject(r.body.readUtf8())
        }
    }

    /** Kitab ekranını açır və ilk sinxronun bitməsini gözləyir. */
    fun book(): ActivityController<BookActivity> {
        val since = LicenseStore.get(app).lastSyncAt
        val c = Robolectric.buildActivity(BookActivity::class.java).setup()
        // The first sync is done when lastSyncAt differs from its value before the screen opened.
        waitFor("ilk sinxron") { LicenseStore.get(app).lastSyncAt != since }
        // The short sleep and idle let UI work that the finished sync posted to the main looper
        // run before the caller asserts.
        Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle()
        return c
    }

    /** Aktiv lisenziya: token, paketin açarı, təzə yoxlama. */
    fun seed(): LicenseStore = LicenseStore.get(app).apply {
        token = "tok"; contentKey = KEY; code = "FZK-AAAA-BBBB-CCCC"; name = "Aysel Məmmədova"
        // All timestamps are set to now, so neither the offline check nor a pending refresh retry
        // is triggered by age.
        status = "active"; lastCheckAt = System.currentTimeMillis(); lastRefreshTry = lastCheckAt; lastSyncAt = lastCheckAt
    }

    /** Əsas looper-i fırladır, fon işi bitənə qədər gözləyir. */
    fun waitFor(what: String, cond: () -> Boolean) {
        // 1500 rounds with a 10 ms sleep give about fifteen seconds, plus idle time, before
        // failing with the given label.
        repeat(1500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(10)
        }
        fail("gözlənmədi: $what")
    }

    /** Paketin indeksini açıb dəyişir və eyni açarla yenidən möhürləyir (TCPK v1). */
    fun rewriteIndex(pack: File, edit: (String) -> String) {
        val b = pack.readBytes()
        // Layout read here: bytes 6 to 17 are the 12-byte nonce, bytes 18 to 21 the little-endian
        // index length, then the sealed index. For a length of 100, the index spans bytes 22 to
        // 121 and the rest of the file starts at 122.
        val len = ByteBuffer.wrap(b, 18, 4).order(ByteOrder.LITTLE_ENDIAN).int
        val nonce = b.copyOfRange(6, 18)
        val index = String(gcm(Cipher.DECRYPT_MODE, nonce, b.copyOfRange(22, 22 + len), "index"))
        // The edited index is sealed with the same nonce and the "index" AAD. The 18-byte header
        // is kept, the new length is written, and the entry data after the old index is copied
        // unchanged.
        val sealed = gcm(Cipher.ENCRYPT_MODE, nonce, edit(index).toByteArray(), "index")
        pack.writeBytes(b.copyOf(18) + ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(sealed.size).array() +
            sealed + b.copyOfRange(22 + len, b.size))
    }

    private fun gcm(mode: Int, nonce: ByteArray, data: ByteArray, aad: String): ByteArray =
        Cipher.getInstance("AES/GCM/NoPadding").run {
            // KEY is parsed as hex, two characters per byte. GCM uses a 128-bit tag, so decryption
            // throws AEADBadTagException if the key, nonce, AAD or data do not match.
            init(mode, SecretKeySpec(KEY.chunked(2).map { it.toInt(16).toByte() }.toByteArray(), "AES"), GCMParameterSpec(128, nonce))
            updateAAD(aad.toByteArray()); doFinal(data)
        }

    companion object {
        /** stubs/PackWriter-in yer tutucu paketi yazdığı açar. */
        const val KEY = "adab51efc0a17a6373d0b60cf13dc2752735f6402a82fcad22f9076c1093079c"
    }
}

/*
 * Builds JSON request bodies for the book server and sends them through one POST helper, plus a
 * plain file download. Each request method starts from the shared base body with the book id,
 * device hash and app version, adds its own fields, and passes the result to post. post sends the
 * body, reads the reply as JSON, and turns a non-2xx status, an "ok": false reply or any transport
 * failure into an ApiException. online only reports the network's INTERNET capability, so a true
 * result does not guarantee that post will succeed.
 */
package com.brilelin.fizika

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Bütün serverlə danışan HTTPS çağırışları (native HttpURLConnection). JSON gəlir/gedir. */
object Api {

    /**
     * Timeouts are in milliseconds (20 s). post uses this for both connect and read; download uses
     * it only for connect.
     */
    private const val TIMEOUT = 20_000

    /** Telefon “online” görünürmü (INTERNET capability). Gerçək qoşulma post() içində sınanır. */
    fun online(ctx: Context): Boolean {
        // Returns false if the connectivity service, the active network or its capabilities are
        // missing.
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val net = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(net) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Adds the token only when a store is given and its token is non-empty, so activate, which
     * passes null, never sends one.
     */
    private fun base(ctx: Context, store: LicenseStore?): JSONObject =
        JSONObject().apply {
            put("book", Config.BOOK)
            put("device_id", DeviceId.get(ctx))
            put("app_version", DeviceId.appVersion(ctx))
            if (store != null && store.token.isNotEmpty()) put("token", store.token)
        }

    /** POST /api/book/activate */
    fun activate(ctx: Context, code: String): JSONObject =
        post(ctx, "/api/book/activate", base(ctx, null).apply {
            put("code", code)
            put("device_name", DeviceId.deviceName())
        })

    /** POST /api/book/refresh */
    fun refresh(ctx: Context, store: LicenseStore): JSONObject =
        post(ctx, "/api/book/refresh", base(ctx, store))

    /** POST /api/book/sync — lokal toplanmış cədvəlləri göndərir (token daxil edir). */
    fun sync(ctx: Context, store: LicenseStore, payload: JSONObject): JSONObject =
        post(ctx, "/api/book/sync", base(ctx, store).apply {
            // Copies each top-level payload key into the body; JSONObject.put replaces values, so
            // a payload key such as "token" overrides the base value.
            val keys = payload.keys()
            while (keys.hasNext()) { val k = keys.next(); put(k, payload.get(k)) }
        })

    /** POST /api/book/link-student — e-poçt + parolla öyrənci hesabını bağlayır. */
    fun linkStudent(ctx: Context, store: LicenseStore, email: String, password: String): JSONObject =
        post(ctx, "/api/book/link-student", base(ctx, store).apply {
            put("email", email)
            put("password", password)
        })

    /** POST /api/book/unlink-student — tələbə bağını silir. */
    fun unlinkStudent(ctx: Context, store: LicenseStore): JSONObject =
        post(ctx, "/api/book/unlink-student", base(ctx, store))

    /** POST /api/book/deactivate — bu cihazı açardan təmizləyir (serverdə). */
    fun deactivate(ctx: Context, store: LicenseStore): JSONObject =
        post(ctx, "/api/book/deactivate", base(ctx, store))

    fun post(ctx: Context, path: String, body: JSONObject): JSONObject {
        val conn = (URL(Config.BASE_URL + path).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = TIMEOUT
            readTimeout = TIMEOUT
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("X-Fizika-App", DeviceId.appVersion(ctx))
            setRequestProperty("X-Fizika-Device", DeviceId.get(ctx))
            setRequestProperty("User-Agent", "BookFizika/${DeviceId.appVersion(ctx)} Android")
        }
        return try {
            // The body must be written before responseCode is read, because reading the status
            // completes the exchange.
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else (conn.errorStream ?: conn.inputStream)
            // If there is no stream at all, the text is empty.
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            // An empty or non-JSON reply becomes an empty object, so the status-based defaults
            // below supply the error code and message.
            val json = try { JSONObject(text) } catch (e: Exception) { JSONObject() }
            // A missing "ok" counts as success. For example, a 200 reply with
            // {"ok":false,"error":"x"} throws code "x" with http 200, and a 503 with an empty body
            // throws "server_error" with http 503.
            if (code !in 200..299 || json.optBoolean("ok", true) == false) {
                throw ApiException(
                    code = json.optString("error", if (code >= 500) "server_error" else "bad_request"),
                    message = json.optString("message",
                        if (code >= 500) "Server xətası, bir az sonra yenidən cəhd edin." else "Sorğu qəbul edilmədi ($code)."),
                    http = code
                )
            }
            json
        } catch (e: ApiException) {
            // Rethrown as is, so the generic catch below does not turn a server error into a
            // "network" error.
            throw e
        } catch (e: Exception) {
            // Şəbəkə/SSL/timeout — “dayandı” deyil, anlaşılan xəta
            throw ApiException("network", "Serverlə əlaqə qurulmadı. İnterneti yoxlayın.")
        } finally {
            // Runs on every path, including the rethrows above.
            conn.disconnect()
        }
    }

    /** Verilmiş URL-dən faylı diskə endirir (kitab paketi üçün). */
    fun download(url: String, to: File) {
        // No request method is set, so the connection uses the default GET. Unlike post, IO errors
        // here are not wrapped in ApiException.
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = TIMEOUT
            readTimeout = 60_000
        }
        try {
            if (conn.responseCode !in 200..299) throw ApiException("download", "Paket yüklənmədi (${conn.responseCode}).", conn.responseCode)
            // The copy uses a 64 KiB buffer, and the target file is created or truncated before
            // writing starts.
            conn.inputStream.use { input ->
                to.outputStream().use { output -> input.copyTo(output, 64 * 1024) }
            }
        } finally {
            conn.disconnect()
        }
    }
}

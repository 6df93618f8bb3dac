/*
 * Keeps a student's licence, content key, update info and check timestamps in a process-wide
 * preference store, encrypted when the Android Keystore works and plain otherwise. Server replies
 * pass through applyServer, which overwrites the stored fields and stamps lastCheckAt. lockReason
 * and the other readers then decide from those fields alone, without network access. Every
 * property reads and writes the store directly, so there is no cached copy to keep in sync.
 */
package com.brilelin.fizika

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONObject

/**
 * Хранилище лицензии на устройстве (шифрованные SharedPreferences:
 * токен ученика, контентный ключ, ФИО, сроки, версии — всё выдаётся
 * после активации).
 *
 * Если Android Keystore недоступен (редкие устройства/эмуляторы) —
 * мягкий откат на обычное хранилище, чтобы приложение не падало.
 */
class LicenseStore private constructor(private val sp: SharedPreferences) {

    companion object {
        const val DAY_MS = 86_400_000L

        /**
         * Volatile so the unsynchronized fast-path read in get sees an instance fully published by
         * another thread.
         */
        @Volatile private var inst: LicenseStore? = null

        /**
         * Double-checked locking: the lock is taken only until the first instance exists, and the
         * second null check inside stops two racing threads from each opening the store.
         */
        fun get(ctx: Context): LicenseStore {
            inst?.let { return it }
            return synchronized(this) {
                // The application context is used so the singleton does not keep an activity
                // alive.
                inst ?: LicenseStore(open(ctx.applicationContext)).also { inst = it }
            }
        }

        /**
         * Any exception from key creation or encrypted-store setup is caught, not only Keystore
         * faults.
         */
        private fun open(ctx: Context): SharedPreferences {
            return try {
                val key = MasterKey.Builder(ctx)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()
                EncryptedSharedPreferences.create(
                    ctx,
                    "fizika_license",
                    key,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                )
            } catch (e: Exception) {
                // A different file name is used, so values saved earlier in the encrypted file are
                // not visible here and the licence reads as empty.
                ctx.getSharedPreferences("fizika_license_plain", Context.MODE_PRIVATE)
            }
        }
    }

    /**
     * A missing key reads as an empty string, so callers test emptiness rather than null.
     */
    private fun str(k: String) = sp.getString(k, "") ?: ""
    /**
     * Null is stored as an empty string, so every string property reads back non-null.
     */
    private fun put(k: String, v: String?) { sp.edit().putString(k, v ?: "").apply() }

    var code: String
        get() = str("code")
        set(v) = put("code", v)
    var token: String
        get() = str("token")
        set(v) = put("token", v)
    var contentKey: String
        get() = str("content_key")
        set(v) = put("content_key", v)

    var name: String
        get() = str("name")
        set(v) = put("name", v)
    var phone: String
        get() = str("phone")
        set(v) = put("phone", v)
    var issuedAt: String
        get() = str("issued_at")
        set(v) = put("issued_at", v)
    var expiresAt: String
        get() = str("expires_at")
        set(v) = put("expires_at", v)
    var status: String
        get() = str("status")
        set(v) = put("status", v)
    /** JSON ученика ({} или {"name":...,"group":...,"teacher":...}). */
    var studentJson: String
        get() = str("student")
        set(v) = put("student", v)

    var devicesUsed: Int
        get() = sp.getInt("devices_used", 0)
        set(v) { sp.edit().putInt("devices_used", v).apply() }
    /**
     * Defaults to 2 until a server reply supplies another value.
     */
    var devicesMax: Int
        get() = sp.getInt("devices_max", 2)
        set(v) { sp.edit().putInt("devices_max", v).apply() }
    var allowCast: Boolean
        get() = sp.getBoolean("allow_cast", false)
        set(v) { sp.edit().putBoolean("allow_cast", v).apply() }

    var bookVersion: Int
        get() = sp.getInt("book_version", 0)
        set(v) { sp.edit().putInt("book_version", v).apply() }
    var packVersion: Int
        get() = sp.getInt("pack_version", 0)
        set(v) { sp.edit().putInt("pack_version", v).apply() }
    var packFromApp: String
        get() = str("pack_from_app")
        set(v) = put("pack_from_app", v)

    // — обновление приложения / загрузка книги —
    var appLatest: String
        get() = str("app_latest")
        set(v) = put("app_latest", v)
    var appMin: String
        get() = str("app_min")
        set(v) = put("app_min", v)
    var apkUrl: String
        get() = str("apk_url")
        set(v) = put("apk_url", v)
    var appNotes: String
        get() = str("app_notes")
        set(v) = put("app_notes", v)
    var packUrl: String
        get() = str("pack_url")
        set(v) = put("pack_url", v)

    var lastCheckAt: Long
        get() = sp.getLong("last_check", 0L)
        set(v) { sp.edit().putLong("last_check", v).apply() }
    /** Время последней синхронизации с сервером. */
    var lastSyncAt: Long
        get() = sp.getLong("last_sync", 0L)
        set(v) { sp.edit().putLong("last_sync", v).apply() }

    /** Время последней попытки обновить токен. */
    var lastRefreshTry: Long
        get() = sp.getLong("last_try", 0L)
        set(v) { sp.edit().putLong("last_try", v).apply() }
    /** Момент смены состояния лицензии. */
    var stateSince: Long
        get() = sp.getLong("state_since", 0L)
        set(v) { sp.edit().putLong("state_since", v).apply() }

    /**
     * Both parts are required, so clear() or a key of any other length leaves the app treated as
     * not activated.
     */
    val isActivated: Boolean get() = token.isNotEmpty() && contentKey.length == 64

    fun clear() { sp.edit().clear().apply() }

    /**
     * A missing key and an explicit JSON null both yield the fallback d; other values, numbers
     * included, come back as strings.
     */
    private fun str(obj: JSONObject, k: String, d: String) =
        if (obj.isNull(k)) d else obj.optString(k, d)

    /** Применяет ответ сервера: обновляет поля лицензии и время проверки. */
    fun applyServer(j: JSONObject) {
        // Fields absent from the licence object keep their stored values, apart from status and
        // allowCast, which are reset.
        j.optJSONObject("license")?.let { l ->
            code = str(l, "code", code)
            name = str(l, "name", name)
            phone = str(l, "phone", phone)
            issuedAt = str(l, "issued_at", issuedAt)
            expiresAt = str(l, "expires_at", expiresAt)
            // The fallback is "active", not the previous status, so a reply without status clears
            // an earlier "revoked".
            status = str(l, "status", "active")
            devicesUsed = l.optInt("devices_used", devicesUsed)
            devicesMax = l.optInt("devices_max", devicesMax)
            // Accepts several encodings, for example true, 1, "1" or "true" give true; "yes", 2 or
            // an absent key give false.
            allowCast = when (val v = l.opt("allow_cast")) {
                is Boolean -> v
                is Number -> v.toInt() == 1
                is String -> v == "1" || v == "true"
                else -> false
            }
        }
        // ФИО/группа/учитель ученика — сервер отдаёт объект, иначе JSONNull/отсутствие.
        val stu = if (j.isNull("student")) null else j.optJSONObject("student")
        // An absent or null student object erases the stored one instead of keeping it.
        studentJson = stu?.toString() ?: ""

        j.optJSONObject("app")?.let { a ->
            appLatest = str(a, "latest", appLatest)
            appMin = str(a, "min_supported", appMin)
            apkUrl = str(a, "apk_url", apkUrl)
            // Notes, like packUrl below, are reset to empty when the reply omits them.
            appNotes = str(a, "notes", "")
        }
        // The isNull guard keeps the old version when the key is absent or null.
        if (!j.isNull("book_version")) bookVersion = j.optInt("book_version", bookVersion)
        packUrl = str(j, "pack_url", "")

        // контентный ключ принимается только полной длины (64 символа)
        val ck = str(j, "content_key", "")
        // A shorter or missing key leaves the previous one in place, so isActivated cannot be lost
        // by a partial reply.
        if (ck.length == 64) contentKey = ck

        // Stamped on every reply, which restarts the 20-day offline window in lockReason.
        lastCheckAt = System.currentTimeMillis()
    }

    /**
     * Результирующее состояние лицензии для экрана блокировки.
     * Возвращает код причины; null — блокировать не нужно.
     * Льготы: отзыв (revoked) действует сразу, а «истёк» — со льготой 24ч;
     * недоступность сервера — 20 дней без связи.
     */
    fun lockReason(ctx: Context): String? {
        // The checks run in priority order, so a revoked licence reports "revoked" even if it is
        // also expired or outdated.
        if (!isActivated) return null
        if (status == "revoked") return "revoked"
        if (status == "expired") return "expired"
        // требуемое сервером обновление приложения
        if (appMin.isNotEmpty() && DeviceId.compareVersions(DeviceId.appVersion(ctx), appMin) < 0)
            return "update"
        // срок действия со льготой 24 часа
        val exp = parseDate(expiresAt)
        // exp is local midnight of the expiry day, so blocking starts 24 hours after that; an
        // unparseable date gives 0 and skips this check.
        if (exp > 0 && System.currentTimeMillis() > exp + DAY_MS) return "expired"
        // проверка была не дольше 20 суток назад — блокировать не нужно
        if (lastCheckAt != 0L && System.currentTimeMillis() - lastCheckAt <= 20 * DAY_MS)
            return null
        // проверки не было или нет связи с сервером дольше 20 суток
        return "offline"
    }

    /** Сколько полных дней контент не проверялся онлайн. */
    fun daysOffline(): Long =
        if (lastCheckAt == 0L) 0 else (System.currentTimeMillis() - lastCheckAt) / DAY_MS

    /** Доступна ли новая версия приложения (по данным последней проверки). */
    fun updateAvailable(ctx: Context): Boolean =
        appLatest.isNotEmpty() && apkUrl.isNotEmpty() &&
            DeviceId.compareVersions(DeviceId.appVersion(ctx), appLatest) < 0

    /** Строка «ФИО · группа · преподаватель» для экрана лицензии. */
    fun studentLabel(): String {
        // Covers both a never-stored student and one erased by applyServer.
        if (studentJson.isEmpty()) return ""
        return try {
            val o = JSONObject(studentJson)
            // Blank parts are dropped, so {"name":"X","teacher":"Y"} gives "X · Y" with no empty
            // middle segment; malformed JSON gives "".
            listOf(o.optString("name"), o.optString("group"), o.optString("teacher"))
                .filter { it.isNotBlank() }
                .joinToString(" · ")
        } catch (e: Exception) { "" }
    }

    private fun parseDate(s: String): Long {
        return try {
            // Only the first ten characters are parsed, so a trailing time part is ignored;
            // shorter or unparseable text yields 0.
            if (s.length < 10) return 0
            SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(s.substring(0, 10))?.time ?: 0
        } catch (e: Exception) { 0 }
    }
}

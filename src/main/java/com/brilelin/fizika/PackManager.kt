package com.brilelin.fizika

import android.content.Context
import java.io.File

/**
 * Şifrəli paketin həyat dövrü — yükləmə, açma, güncəllik yoxlaması və yeniləmə.
 *
 * Yükləmə tərəfi iki mərhələlidir:
 *  1) **assets-dən işlə** (`ensureFromAssets`) — paket APK-nin içində gəlir
 *      (offline ilk giriş). Yalnız disk paketi köhnədirsə qazılır.
 *  2) **serverdən yenilə** (`downloadUpdate`) — məzmun güncələnəndə.
 *
 * Açar yalnız aktivasiyadan (contentKey) gəlir. Paket bir dəfə açılır və
 * yaddaşda saxlanır; `reset` onu bağlayıb silir.
 */
object PackManager {
    /**
     * Read outside the lock as a fast path in get, so it is volatile so that a pack published
     * under the lock is seen fully by other threads.
     */
    @Volatile private var current: Pack? = null
    private val lock = Any()

    fun file(ctx: Context): File = File(ctx.filesDir, "book.pack")

    /**
     * Açıq paketi bağlayır və `tmp`-ni disk paketinin yerinə qoyur — hamısı kilid altında,
     * ona görə paralel `get` nə faylı itkin görür, nə də üstünə assets paketini yazır.
     */
    private fun swap(ctx: Context, tmp: File): Boolean = synchronized(lock) {
        current?.close()
        current = null
        val f = file(ctx)
        if (f.exists()) f.delete()
        tmp.renameTo(f)
    }

    /**
     * Disk paketini apk-yə görə yeniləmək lazımdırmı? Diskdə yoxdursa, versiyası
     * 3-dən köhnədirsə, ya da başqa build versiyasının yazdığı paketdirsə.
     */
    fun stale(ctx: Context, store: LicenseStore): Boolean =
        !file(ctx).exists() || store.packVersion < Config.ASSET_PACK_VERSION ||
            store.packFromApp != DeviceId.appVersion(ctx)

    /**
     * APK-nin içindəki paketi diskə qaz (offline ilk giriş). Yalnız stale olanda.
     * Əvvəlcə müvəqqəti fayla yazılır, sonra açıq paket bağlanıb köhnə fayl əvəz olunur.
     */
    fun ensureFromAssets(ctx: Context, store: LicenseStore) {
        // The check runs first, so a fresh disk pack is never overwritten by the copy bundled in
        // the APK.
        if (!stale(ctx, store)) return
        val tmp = File(ctx.filesDir, "book.pack.tmp")
        ctx.assets.open("book.pack").use { inp ->
            tmp.outputStream().use { out -> inp.copyTo(out, 256 * 1024) }
        }
        // The open pack is closed before the file under it is deleted, so a reader never keeps
        // reading a replaced file. If the rename fails the old file is already gone and the versions
        // stay unchanged, so the next stale check tries the copy again.
        if (!swap(ctx, tmp)) error("paket köçürülmədi")
        // Version and build are recorded only after the move succeeds, so a failed copy leaves the
        // pack marked stale.
        store.packVersion = Config.ASSET_PACK_VERSION
        store.packFromApp = DeviceId.appVersion(ctx)
    }

    /**
     * Açılmış paketi qaytarır (yoxdursa assets-dən qazır). Aktivasiya yoxdursa
     * və ya paket açılmırsa null.
     */
    fun get(ctx: Context, store: LicenseStore): Pack? = current ?: synchronized(lock) {
        current ?: run {
            if (!store.isActivated) return null
            val f = file(ctx)
            // Köhnədirsə yeniləməyə cəhd (alınmasa — köhnə paket, offline xidmət).
            if (stale(ctx, store)) {
                try {
                    ensureFromAssets(ctx, store)
                } catch (e: Exception) {
                    // If the copy failed but an older file is still on disk, that file is opened
                    // anyway, which keeps offline use working.
                    if (!f.exists()) return null
                }
            }
            try {
                // An open failure, such as a wrong key or a corrupt file, yields null and leaves
                // current unset, so the next call tries again.
                Pack.open(f, store.contentKey).also { current = it }
            } catch (e: Exception) {
                null
            }
        }
    }

    /**
     * Serverdən paketi yüklə, açarla yoxla, köhnəni əvəz et. Uğurlu olsa açıq
     * paketi bağlayır (növbəti `get` yenidən açır) və true qaytarır. Aşağı
     * səviyyədə HTTP+fayl əməliyyatıdır — **bloklayıcıdır, arxa planda çağırın**.
     */
    fun downloadUpdate(
        ctx: Context,
        store: LicenseStore,
        url: String,
        newVersion: Int,
    ): Boolean {
        val tmp = File(ctx.filesDir, "book.pack.dl")
        return try {
            Api.download(url, tmp)
            // Açıb yoxla (açar doğrudur + məzmun gözlənən versiyadadır).
            val check = Pack.open(tmp, store.contentKey)
            // The download is kept only if it opens with this key, reports exactly the version the
            // server announced and contains index.html.
            val ok = check.version == newVersion && check.has("index.html")
            check.close()
            if (!ok) {
                tmp.delete()
                return false
            }
            // If the rename fails, both the old and the new file may be lost, and false is returned.
            val moved = swap(ctx, tmp)
            if (moved) {
                // The stored version changes only on a successful move, so a failed update is
                // retried on the next refresh.
                store.packVersion = newVersion
                store.packFromApp = DeviceId.appVersion(ctx)
            }
            moved
        } catch (e: Exception) {
            tmp.delete()
            false
        }
    }

    /** Açıq paketi bağla, yaddaşdakını boşalt və faylı sil. */
    fun reset(ctx: Context) {
        synchronized(lock) {
            current?.close()
            current = null
        }
        file(ctx).delete()
    }
}

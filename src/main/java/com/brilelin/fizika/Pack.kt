/*
 * Opens an encrypted package file and returns its files decrypted and, where flagged, inflated,
 * all in memory. open reads a header (magic, version byte, 12-byte index nonce, little-endian
 * index length), decrypts the JSON index with AES-GCM using "index" as associated data, and
 * records where file data starts. read seeks to that base plus an entry's offset and decrypts with
 * the path as associated data, then inflates and caches small results. The one RandomAccessFile is
 * shared by all reads until close.
 */
package com.brilelin.fizika

import android.util.Base64
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.Inflater
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Paket oxuyucusu — dekripsiya YALNIZ burada, yaddaşda baş verir.
 * Dosyalar diskə heç vaxt açılmır.
 */
class Pack private constructor(
    private val raf: RandomAccessFile,
    private val key: SecretKeySpec,
    val version: Int,
    private val base: Long,
    private val files: Map<String, Entry>
) : Closeable {

    /**
     * offset counts from base, length is the stored ciphertext length, size the expected inflated
     * size, deflated whether the decrypted bytes are deflated, nonce the per-file GCM nonce.
     */
    class Entry(val offset: Long, val length: Int, val size: Int, val deflated: Boolean, val nonce: ByteArray)

    fun has(path: String) = files.containsKey(path)
    val count get() = files.size

    /**
     * Access-ordered map used as an LRU cache: bytes sums cached array sizes, and once an
     * insertion pushes it past 6 MiB the least recently used entry is dropped and its size
     * subtracted.
     */
    private val cache = object : LinkedHashMap<String, ByteArray>(16, 0.75f, true) {
        private var bytes = 0L
        override fun put(key: String, value: ByteArray): ByteArray? {
            bytes += value.size
            return super.put(key, value)
        }
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ByteArray>): Boolean {
            if (bytes > 6 * 1024 * 1024) {
                bytes -= eldest.value.size
                return true
            }
            return false
        }
    }

    /** Faylı çıxart+AÇ. Yalnız yaddaşda; RAM keşində. */
    fun read(path: String): ByteArray? {
        val e = files[path] ?: return null
        // A cache hit returns the same array instance to every caller, so callers must not modify
        // it.
        synchronized(cache) { cache[path] }?.let { return it }
        val b = ByteArray(e.length)
        // Seek and read must run as one step because the file pointer is shared between threads.
        synchronized(raf) {
            raf.seek(base + e.offset)
            raf.readFully(b)
        }
        // Using the path as associated data ties each ciphertext to its name; data read under
        // another path fails the tag check and doFinal throws, which read does not catch.
        val plain = decrypt(key, e.nonce, b, path.toByteArray(Charsets.UTF_8))
        val data = if (e.deflated) inflate(plain, e.size) else plain
        // Results over 2 MiB are not cached, so they are read and decrypted again on every call.
        if (data.size <= 2 * 1024 * 1024) synchronized(cache) { cache[path] = data } // yalnız yüngüllər keşə
        return data
    }

    override fun close() {
        try { raf.close() } catch (_: Exception) {}
    }

    companion object {
        fun open(file: File, keyHex: String): Pack {
            require(keyHex.length == 64) { "açar 32 bayt olmalıdır" }
            // Each hex pair becomes one byte ("0a" → 10), so 64 characters give a 32-byte AES-256
            // key; a non-hex pair throws.
            val kb = keyHex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
            val key = SecretKeySpec(kb, "AES")
            val raf = RandomAccessFile(file, "r")
            try {
                val magic = ByteArray(4)
                raf.readFully(magic)
                require(String(magic, Charsets.US_ASCII) == "TCPK") { "paket formatı tanınmadı" }
                // The byte after the version is read and ignored; the header is 4+1+1+12+4 = 22
                // bytes before the index ciphertext.
                val ver = raf.read(); raf.read()
                require(ver == 1) { "paket versiyası dəstəklənmir: $ver" }
                val inonce = ByteArray(12); raf.readFully(inonce)
                val llen = ByteArray(4); raf.readFully(llen)
                val ilen = ByteBuffer.wrap(llen).order(ByteOrder.LITTLE_ENDIAN).int
                val ict = ByteArray(ilen); raf.readFully(ict)
                val imeta = decrypt(key, inonce, ict, "index".toByteArray(Charsets.UTF_8))
                val idx = JSONObject(String(imeta, Charsets.UTF_8))
                // Entry offsets count from this position, just after the index ciphertext.
                val base = raf.filePointer
                val fs = idx.getJSONObject("files")
                val map = HashMap<String, Entry>(fs.length() * 2)
                val keys = fs.keys()
                while (keys.hasNext()) {
                    val p = keys.next()
                    val o = fs.getJSONObject(p)
                    map[p] = Entry(
                        o.getLong("o"), o.getInt("l"), o.getInt("s"),
                        o.optInt("z", 1) == 1, Base64.decode(o.getString("n"), Base64.DEFAULT)
                    )
                }
                // This version comes from the index JSON (0 if absent), not from the header byte.
                return Pack(raf, key, idx.optInt("version", 0), base, map)
            } catch (e: Exception) {
                // The file is closed before rethrowing, so a failed open keeps no handle.
                try { raf.close() } catch (_: Exception) {}
                throw e
            }
        }

        private fun decrypt(key: SecretKeySpec, nonce: ByteArray, ct: ByteArray, aad: ByteArray): ByteArray {
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            // A 128-bit tag is expected at the end of the ciphertext.
            c.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, nonce))
            c.updateAAD(aad)
            return c.doFinal(ct) // burada bütövlük yoxlanışı (GCM tag)
        }

        private fun inflate(data: ByteArray, expected: Int): ByteArray {
            val inf = Inflater()
            inf.setInput(data)
            // When the expected size is zero or negative, the buffer starts at four times the
            // input size.
            val out = ByteArrayOutputStream(if (expected > 0) expected else data.size * 4)
            val buf = ByteArray(65536)
            try {
                while (!inf.finished()) {
                    val n = inf.inflate(buf)
                    // A truncated stream, or one that needs a dictionary, yields no output; the
                    // loop stops and returns what was inflated so far.
                    if (n == 0 && (inf.needsInput() || inf.needsDictionary())) break
                    out.write(buf, 0, n)
                }
            } finally {
                inf.end()
            }
            return out.toByteArray()
        }

        fun mime(path: String): String {
            // The extension is taken after the last dot and lowercased: "img/A.PNG" gives "png"
            // and "image/png", while a name with no dot falls to octet-stream.
            val ext = path.substringAfterLast('.', "").lowercase()
            return when (ext) {
                "html", "htm" -> "text/html"
                "css" -> "text/css"
                "js" -> "application/javascript"
                "json" -> "application/json"
                "svg" -> "image/svg+xml"
                "png" -> "image/png"
                "jpg", "jpeg" -> "image/jpeg"
                "ico" -> "image/x-icon"
                "webp" -> "image/webp"
                "woff" -> "font/woff"
                "woff2" -> "font/woff2"
                "ttf" -> "font/ttf"
                "md", "txt" -> "text/plain"
                else -> "application/octet-stream"
            }
        }
    }
}

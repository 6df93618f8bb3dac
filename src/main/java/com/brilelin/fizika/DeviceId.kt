/*
 * Derives a device hash and reports the app version and device name; Api sends these in every
 * request body and header. The hash is the SHA-256 of ANDROID_ID, a "|" separator and the first
 * signing certificate. It is computed once and then served from a process-wide cache.
 * compareVersions orders dotted version strings numerically, one part at a time.
 */
package com.brilelin.fizika

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import java.security.MessageDigest

/**
 * Stabil cihaz hashı + tətbiq versiyası.
 *
 * Hash yalnız stabil identifikatordan (ANDROID_ID) + imzadan qurulur.
 */
object DeviceId {

    /**
     * Volatile, so other threads see the stored hash. Concurrent first calls may each compute it,
     * but they get the same result.
     */
    @Volatile private var cached: String? = null

    fun get(ctx: Context): String {
        cached?.let { return it }
        val androidId = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) ?: "noid"
        val sig = try {
            val pm = ctx.packageManager
            // API 28 and later read signing certificates, and older versions read the deprecated
            // signatures. Any failure yields empty bytes, so the hash then depends only on the id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val pi = pm.getPackageInfo(ctx.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                pi.signingInfo?.apkContentsSigners?.firstOrNull()?.toByteArray() ?: ByteArray(0)
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(ctx.packageName, PackageManager.GET_SIGNATURES)
                    .signatures?.firstOrNull()?.toByteArray() ?: ByteArray(0)
            }
        } catch (e: Exception) { ByteArray(0) }

        val md = MessageDigest.getInstance("SHA-256")
        md.update(androidId.toByteArray())
        md.update("|".toByteArray())
        md.update(sig)
        // Gives 64 lowercase hex characters, two for each of the 32 digest bytes.
        val hex = md.digest().joinToString("") { "%02x".format(it) }
        cached = hex
        return hex
    }

    /**
     * Trimmed and capped at 60 characters.
     */
    fun deviceName(): String = "${Build.MANUFACTURER} ${Build.MODEL}".trim().take(60)

    fun appVersion(ctx: Context): String = try {
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "0"
    } catch (e: Exception) { "0" }

    /** "1.2.3" vs "1.10.0" kimi versiyaları düzgün müqayisə edir. */
    fun compareVersions(a: String, b: String): Int {
        // Only digits are kept in each part. A part with no digits, or one that overflows Int,
        // counts as 0. For example, "1.2.3" vs "1.10.0" compares 2 with 10 and returns a negative
        // value.
        val pa = a.split('.').map { it.filter(Char::isDigit).toIntOrNull() ?: 0 }
        val pb = b.split('.').map { it.filter(Char::isDigit).toIntOrNull() ?: 0 }
        val n = maxOf(pa.size, pb.size)
        for (i in 0 until n) {
            // A shorter version is padded with zeros, so "1.0" and "1" compare equal.
            val x = pa.getOrElse(i) { 0 }; val y = pb.getOrElse(i) { 0 }
            if (x != y) return x.compareTo(y)
        }
        return 0
    }
}

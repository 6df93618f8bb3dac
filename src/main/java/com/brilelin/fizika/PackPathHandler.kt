package com.brilelin.fizika

import android.webkit.WebResourceResponse
import androidx.webkit.WebViewAssetLoader
import java.io.ByteArrayInputStream

/**
 * WebViewAssetLoader-un arxa ucu: şifrəli `book.pack`-dan sorğulanan faylı
 * oxuyub virtual host yolu altında təqdim edir.
 *
 * Tapılmırsa 404. Provider null qaytarsa (hələ heç paket yoxdur) da 404.
 */
class PackPathHandler(
    private val provider: () -> Pack?,
) : WebViewAssetLoader.PathHandler {

    override fun handle(path: String): WebResourceResponse {
        // "?q=..#f" sonluğunu at, kök-yoludan başla: "/css/x.css" → "css/x.css"
        val key = path.substringBefore('?').substringBefore('#').trimStart('/')
        // An empty path, such as the host root, serves index.html.
        val name = key.ifEmpty { "index.html" }
        // A path ending in a slash is treated as a directory and served its index.html, so "docs/"
        // reads "docs/index.html"; the type follows the file read.
        val file = if (name.endsWith("/")) name + "index.html" else name
        val data = provider()?.read(file) ?: return notFound()

        val mime = Pack.mime(file)
        // A charset is set only for text-like types. Binary types get null so their bytes are not
        // decoded as text.
        val charset = if (mime.startsWith("text/") || mime == "application/javascript" ||
            mime == "application/json" || mime == "image/svg+xml") "utf-8" else null

        return WebResourceResponse(
            mime,
            charset,
            200,
            "OK",
            mapOf(
                // Keşləmə.
                "Cache-Control" to "no-store",
                // fetch() ilə oxumaq üçün CORS.
                "Access-Control-Allow-Origin" to Config.BOOK_ORIGIN,
            ),
            ByteArrayInputStream(data),
        )
    }

    private fun notFound() = WebResourceResponse(
        "text/plain", "utf-8", 404, "Not Found", mapOf("Cache-Control" to "no-store"),
        ByteArrayInputStream(ByteArray(0)),
    )
}

package com.brilelin.fizika

/** Sabit quraşdırma parametrləri. Bunlar build-də dəyişmir (BASE_URL-dan başqa). */
object Config {
    /** Əsas API və endirmə qaynağı; `fizika.base_url` sistem xassəsi onu dəyişir. */
    val BASE_URL: String get() = System.getProperty("fizika.base_url") ?: "https://books.example"

    /** Bu kitabın identifikatoru. */
    const val BOOK = "fizika-1"

    /** Sənədin gələcəyi virtual host + /book/ orijini. */
    const val BOOK_ORIGIN = "https://appassets.androidplatform.net"
    /**
     * Keep the leading and trailing slashes; BOOK_START concatenates without adding any.
     */
    const val BOOK_PATH = "/book/"
    const val BOOK_START = "$BOOK_ORIGIN${BOOK_PATH}index.html"

    /** Kitabın səhifəsinin linki. */
    val LANDING_URL: String get() = "$BASE_URL/fizika"

    /** Arxa plan sinxronu təxminən neçə saatda bir. */
    const val BACKGROUND_SYNC_H = 12L

    /** “Şəbəkə əlçatmır”dan sonra neçə gün daxil olmağa icazə verilir. */
    const val OFFLINE_GRACE_DAYS = 20

    /** Server /refresh çağırışları arasında minimum interval (saat). */
    const val REFRESH_MIN_INTERVAL_H = 1

    /** Ekran görüntüsü/yaddaş başlatılması — tətbiq qorunur. false = qorunma yox. */
    const val SECURE_SCREEN = true

    /** Quraşdırılmış yerli paketin versiyonu. */
    const val ASSET_PACK_VERSION = 3
}

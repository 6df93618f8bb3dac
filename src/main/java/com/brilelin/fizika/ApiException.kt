package com.brilelin.fizika

/** Server / şəbəkə xətası — kodu + istifadəçiyə göstəriləcək mesaj (azərbaycanca). */
class ApiException(val code: String, message: String, val http: Int = 0) : Exception(message)

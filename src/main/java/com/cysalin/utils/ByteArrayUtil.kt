package com.cysalin.utils

import android.util.Base64

/**
 * Base64 text form of byte arrays, for keeping them in the preference stores.
 */
object ByteArrayUtil {

    /**
     * NO_WRAP gives one line without line breaks or a trailing newline.
     */
    fun encodeBytes(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

    /**
     * An empty string gives an empty array.
     */
    fun decodeBytes(text: String): ByteArray = Base64.decode(text, Base64.NO_WRAP)
}

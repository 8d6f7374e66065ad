package com.rennono.gamekit.android.utils

/**
 * RC4 stream cipher over the UTF-8 bytes of key and text. Encrypting the result again with the
 * same key gives the text back.
 */
object RC4Util {
    fun encrypt(key: String, str: String): ByteArray = crypt(key.toByteArray(Charsets.UTF_8), str.toByteArray(Charsets.UTF_8))

    private fun crypt(key: ByteArray, data: ByteArray): ByteArray {
        val s = IntArray(256) { it }
        var j = 0
        // Key scheduling
        for (i in 0 until 256) {
            j = (j + s[i] + (key[i % key.size].toInt() and 0xff)) and 0xff
            s[i] = s[j].also { s[j] = s[i] }
        }
        // Keystream generation, XORed into the data
        var i = 0
        j = 0
        return ByteArray(data.size) { n ->
            i = (i + 1) and 0xff
            j = (j + s[i]) and 0xff
            s[i] = s[j].also { s[j] = s[i] }
            (data[n].toInt() xor s[(s[i] + s[j]) and 0xff]).toByte()
        }
    }
}

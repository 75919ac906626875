/*
 * Splits a string into successive tokens around a delimiter, with each call moving a shared read
 * position forward.
 */
package com.poc.stellantis.otp

/** Tokenizer simple (découpage par `&&` par défaut). */
class Tokenizer(private val s: String, private val delimiter: String = "&&") {
    private var index = 0

    fun nextToken(): String {
        // Once the whole string has been read, every later call returns an empty string.
        if (index >= s.length) return ""
        val pos = s.indexOf(delimiter, index)
        return if (pos < 0) {
            val tok = s.substring(index)
            index = s.length
            tok
        } else {
            val tok = s.substring(index, pos)
            // Skipping the full delimiter length keeps adjacent delimiters as empty tokens:
            // "a&&&&b" yields "a", "", "b".
            index = pos + delimiter.length
            tok
        }
    }

    /** Jeton hexadécimal -> Long, 0 si vide ou invalide. */
    fun nextHexLong(): Long {
        val tok = nextToken()
        if (tok.isEmpty()) return 0L
        return try {
            tok.toLong(16)
        } catch (e: Exception) {
            0L
        }
    }
}

package de.zalrarix.system

import java.security.MessageDigest

/** A message digest by its algorithm name (e.g. "SHA-256"). */
class Checksum(private val algorithm: String) {
    /** The digest of [bytes] as lower-case hex digits. */
    fun hexChecksum(bytes: ByteArray): String =
        MessageDigest.getInstance(algorithm).digest(bytes).joinToString("") { "%02x".format(it) }
}

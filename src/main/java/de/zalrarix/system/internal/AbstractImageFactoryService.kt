/*
 * Converts pixels in both directions between packed ARGB ints and a byte buffer laid out B, G, R,
 * A per pixel. Each method fills the caller-supplied output array in place and returns that same
 * array.
 */
package de.zalrarix.system.internal

import de.zalrarix.system.ImageFactoryService

abstract class AbstractImageFactoryService : ImageFactoryService {

    override fun argbIntsToBgraBytes(argbInts: IntArray, bgraBytes: ByteArray): ByteArray {
        val bytesPerInt = Int.SIZE_BYTES
        // The byte array must hold exactly four bytes per int. A mismatch throws
        // IllegalArgumentException before anything is written.
        require(argbInts.size * bytesPerInt == bgraBytes.size)
        for (i in argbInts.indices) {
            val argb = argbInts[i]
            val idx = i * bytesPerInt
            bgraBytes[idx] = ((argb shr 0) and 0xFF).toByte()  // Blue
            bgraBytes[idx + 1] = ((argb shr 8) and 0xFF).toByte()  // Green
            bgraBytes[idx + 2] = ((argb shr 16) and 0xFF).toByte()  // Red
            bgraBytes[idx + 3] = ((argb shr 24) and 0xFF).toByte()  // Alpha
        }
        return bgraBytes
    }

    override fun bgraBytesToArgbInts(bgraBytes: ByteArray, argbInts: IntArray): IntArray {
        val bytesPerInt = Int.SIZE_BYTES
        require(argbInts.size * bytesPerInt == bgraBytes.size)
        for (i in argbInts.indices) {
            val idx = i * bytesPerInt
            // Masking with 0xFF undoes sign extension, so the byte -1 contributes 255 rather than
            // setting every bit of the int.
            argbInts[i] = ((bgraBytes[idx].toInt() and 0xFF) shl 0) or
                ((bgraBytes[idx + 1].toInt() and 0xFF) shl 8) or
                ((bgraBytes[idx + 2].toInt() and 0xFF) shl 16) or
                ((bgraBytes[idx + 3].toInt() and 0xFF) shl 24)
        }
        return argbInts
    }
}

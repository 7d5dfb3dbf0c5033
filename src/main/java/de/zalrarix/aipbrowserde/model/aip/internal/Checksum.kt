/*
 * Computes hex checksums of byte arrays with a named algorithm, SHA-256 unless another is given.
 * It also checks bytes against an expected hex string by exact string equality, so letter case
 * must match too.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.system.Checksum

val defaultChecksumAlgorithm = "SHA-256"

fun hexChecksum(byteArray: ByteArray, checksumAlgorithm: String = defaultChecksumAlgorithm): String {
    return Checksum(checksumAlgorithm).hexChecksum(byteArray)
}

fun ByteArray.hasValidHexChecksum(
    hexChecksum: String,
    checksumAlgorithm: String = defaultChecksumAlgorithm
): Boolean {
    return hexChecksum == de.zalrarix.aipbrowserde.model.aip.internal.hexChecksum(this, checksumAlgorithm)
}

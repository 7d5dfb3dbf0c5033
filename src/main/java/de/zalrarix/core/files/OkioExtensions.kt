/*
 * Adds okio helpers: a segment-wise prefix test on normalized paths, and deletion of a directory's
 * contents while keeping the directory.
 */
package de.zalrarix.core.files

import okio.FileSystem
import okio.Path

fun Path.startsWith(other: Path): Boolean {
    val thisNormalized = this.normalized()
    val otherNormalized = other.normalized()
    return if (otherNormalized.segments.size > thisNormalized.segments.size) {
        false
    } else {
        // Comparing segment by segment means /a/bc does not start with /a/b, unlike a plain string
        // prefix test.
        thisNormalized.segments.slice(0 until otherNormalized.segments.size).filterIndexed { index, segment ->
            otherNormalized.segments[index] != segment
        }.isEmpty()
    }
}

fun FileSystem.deleteContentRecursively(fileOrDirectory: Path) {
    val fileMetadata = metadata(fileOrDirectory)
    if (fileMetadata.isDirectory) {
        list(fileOrDirectory).forEach { child ->
            deleteRecursively(child)
        }
    } else if (fileMetadata.isRegularFile) {
        deleteRecursively(fileOrDirectory)
    }
}

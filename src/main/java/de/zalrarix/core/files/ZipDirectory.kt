/*
 * Packs the regular files under a directory into a zip archive. The public extension rejects
 * non-directories and hands java.io files to the private writer, which gathers absolute paths
 * recursively, derives each entry name relative to the directory or its parent, and copies
 * contents through a 1 KB buffer.
 */
package de.zalrarix.core.files

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import okio.FileSystem
import okio.Path
import org.lighthousegames.logging.logging

private val log = logging()

fun FileSystem.zipDirectory(directory: Path, zipFile: Path, withParent: Boolean = false) {
    val fileMetadata = metadata(directory)
    if (fileMetadata.isDirectory) {
        zipDirectory(dir = directory.toFile(), zipFile = zipFile.toFile(), withParent = withParent)
    } else {
        // A non-directory throws here. IO errors inside the private overload are logged and
        // rethrown.
        throw IllegalArgumentException("Not a directory: '$directory'")
    }
}

private fun populateFilesList(dir: File): List<String> {
    return doPopulateFilesList(dir, mutableListOf()).toList()
}

private fun doPopulateFilesList(dir: File, fileList: MutableList<String>): List<String> {
    dir.listFiles()?.forEach { file ->
        if (file.isFile && !file.name.startsWith('.')) {
            fileList.add(file.absolutePath)
        } else {
            // Directories and dot-named files both land here; listFiles returns null for a file,
            // so it adds nothing, but a directory whose name starts with '.' is still walked.
            doPopulateFilesList(file, fileList)
        }
    }
    return fileList
}

private fun zipDirectory(dir: File, zipFile: File, withParent: Boolean = false) {
    try {
        FileOutputStream(zipFile).use { fos ->
            ZipOutputStream(fos).use { zos ->
                val buffer = ByteArray(1024)
                // For dir /data/aip and file /data/aip/x/y.pdf, the entry is x/y.pdf, or
                // aip/x/y.pdf with withParent; the +1 skips the separator.
                populateFilesList(dir).forEach { filePath ->
                    val relativeFilePath = filePath.substring(
                        (if (withParent) dir.parentFile.absolutePath.length else dir.absolutePath.length) + 1,
                        filePath.length,
                    )
                    val zipEntry =
                        ZipEntry(relativeFilePath.replace('\\', '/')) // use '/' as os independent separator
                    zos.putNextEntry(zipEntry)
                    FileInputStream(filePath).use { fis ->
                        var length: Int
                        // read returns -1 at end of stream, which ends the loop.
                        while (fis.read(buffer).also { length = it } > 0) {
                            zos.write(buffer, 0, length)
                        }
                    }
                }
            }
        }
    } catch (e: IOException) {
        // A partly written zipFile is left in place.
        log.e(e) { "Could not create $zipFile." }
        throw e
    }
}

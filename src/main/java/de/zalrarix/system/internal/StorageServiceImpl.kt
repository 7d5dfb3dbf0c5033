/*
 * Resolves storage directories under the user's home directory, creating them on demand and
 * returning canonical paths. init must run before privateStoragePath, since the lateinit root
 * otherwise throws UninitializedPropertyAccessException.
 */
package de.zalrarix.system.internal

import de.zalrarix.system.StorageService

import java.io.File

import okio.FileSystem

class StorageServiceImpl : StorageService {

    private val homePath = File(System.getProperty("user.home"))
    private lateinit var privateStorageRootPath: File

    fun init(rootSubDir: String) {
        require(rootSubDir.isNotBlank())

        if (homePath.isDirectory) {
            privateStorageRootPath = File(homePath, rootSubDir)
            privateStorageRootPath.mkdirs()
        } else {
            throw RuntimeException("No valid user home directory found.")
        }
    }

    override fun privateStoragePath(subDir: String?): String {
        // A null or blank subDir yields the root itself. The mkdirs result is ignored, so a
        // directory that already exists, or cannot be created, still returns its path.
        val path: File = if (subDir.isNullOrBlank()) privateStorageRootPath else File(privateStorageRootPath, subDir)
        path.mkdirs()
        return path.canonicalPath
    }

    override fun publicStoragePath(subDir: String?): String {
        val path = if (subDir.isNullOrBlank()) homePath else File(homePath, subDir)
        path.mkdirs()
        return path.canonicalPath
    }

    override val fileSystem = FileSystem.SYSTEM
}

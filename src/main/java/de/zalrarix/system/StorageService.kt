package de.zalrarix.system

import okio.FileSystem

/** The directories the program stores its files in. */
interface StorageService {
    fun privateStoragePath(subDir: String?): String
    fun publicStoragePath(subDir: String?): String
    val fileSystem: FileSystem
}

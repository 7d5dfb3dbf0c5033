/*
 * Carries one folder child's link, title and folder flag plus optional thumbnail bytes; generated
 * equality compares the array by reference.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.model.aip.AIPMultiLangString

data class FolderChildInfo(
    val isFolder: Boolean,
    val childCurrentLink: String,
    val childTitle: AIPMultiLangString,
    val thumbnailBytes: ByteArray?
)

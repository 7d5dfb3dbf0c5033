package de.zalrarix.aipbrowserde

/**
 * @property id Identification string
 * @property imgSize The size of the image byte array
 * @property image Image data
 */
data class AIPThumbnailImage(
    val id:         String,
    val imgSize:    Long?,
    val image:      ByteArray?
)

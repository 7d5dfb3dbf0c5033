package de.zalrarix.system

import androidx.compose.ui.graphics.ImageBitmap

/** Creates images from encoded or raw pixel data and converts between pixel layouts. */
interface ImageFactoryService {
    fun imageBitmapFromBytes(encodedImageData: ByteArray): ImageBitmap
    fun imageBitmapFromArgb(rawArgbImageData: IntArray, width: Int, height: Int): ImageBitmap
    fun getMetadata(encodedImageData: ByteArray): ImageMetadata
    fun argbIntsToBgraBytes(argbInts: IntArray, bgraBytes: ByteArray): ByteArray
    fun bgraBytesToArgbInts(bgraBytes: ByteArray, argbInts: IntArray): IntArray
}

/** The size in pixels of an encoded image. */
data class ImageMetadata(val width: Int, val height: Int)

enum class EncodedImageFormat { JPEG, PNG, WEBP }

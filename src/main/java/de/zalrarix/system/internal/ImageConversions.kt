package de.zalrarix.system.internal

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asComposeImageBitmap
import androidx.compose.ui.graphics.asSkiaBitmap

import de.zalrarix.system.EncodedImageFormat

import java.awt.image.BufferedImage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking

import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo
import org.jetbrains.skia.EncodedImageFormat as ImageFormat

/**
 * Each row is converted by its own coroutine. Rows write disjoint slices of pixels, so no locking
 * is needed.
 */
fun BufferedImage.toComposeImageBitmap(): ImageBitmap {
    val bytesPerPixel = Int.SIZE_BYTES
    val bytesPerRow = width * bytesPerPixel
    val pixels = ByteArray(height * bytesPerRow)

    // Calculate all rows in parallel via coroutines
    val rows = IntArray(height) { it }.toList()
    // Blocks the caller until every row is written, so pixels are complete before they are
    // installed.
    runBlocking {
        rows
            .map { row ->
                CoroutineScope(Dispatchers.Default).async {
                    rowConversion(bytesPerRow, this@toComposeImageBitmap, pixels, row)
                }
            }
            .awaitAll()
    }

    val bitmap = Bitmap()
    bitmap.allocPixels(
        ImageInfo.makeS32(width, height, ColorAlphaType.UNPREMUL)
    )
    bitmap.installPixels(pixels)
    return bitmap.asComposeImageBitmap()
}

/**
 * Converts a JVM ImageBitmap object into a ByteArray in the specified format.
 *
 * @param image The image to encode.
 * @param format The desired image format.
 * @param quality The desired quality of the output image, between 0 and 100, where 0 is the lowest quality and 100
 *    is the highest.
 * @return The image data as byte array; can be null.
 */
fun encodeImageToBytes(
    image: ImageBitmap,
    format: EncodedImageFormat = EncodedImageFormat.PNG,
    quality: Int = 100,
): ByteArray? {
    val imageFormat = when (format) {
        EncodedImageFormat.JPEG -> ImageFormat.JPEG
        EncodedImageFormat.PNG -> ImageFormat.PNG
        EncodedImageFormat.WEBP -> ImageFormat.WEBP
    }

    // encodeToData can return null, and then this function returns null too.
    return Image.makeFromBitmap(image.asSkiaBitmap()).encodeToData(imageFormat, quality)?.bytes
}

private fun rowConversion(bytesPerRow: Int, image: BufferedImage, pixels: ByteArray, y: Int) {
    for (x in 0 until image.width) {
        val argb: Int = image.getRGB(x, y) // {argb}

        val a = (argb shr 24) and 0xFF
        val r = (argb shr 16) and 0xFF
        val g = (argb shr 8) and 0xFF
        val b = (argb shr 0) and 0xFF

        // Byte offset of pixel (x, y). For width 10, y = 2 and x = 3 it is 2 * 40 + 3 * 4 = 92.
        val k = (y * bytesPerRow) + (x * Int.SIZE_BYTES)

        // BGRA order, matching the unpremultiplied S32 bitmap built above.
        pixels[k] = b.toByte()
        pixels[k + 1] = g.toByte()
        pixels[k + 2] = r.toByte()
        pixels[k + 3] = a.toByte()
    }
}

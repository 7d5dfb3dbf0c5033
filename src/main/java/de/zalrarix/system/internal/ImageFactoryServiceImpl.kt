/*
 * Builds Compose ImageBitmaps in two ways: by decoding encoded image bytes through Skia, or from
 * raw ARGB pixels. It also reads image dimensions through ImageIO. ARGB input goes through the
 * inherited converter into a BGRA byte buffer, which is then installed into a Skia bitmap as
 * unpremultiplied 32-bit pixels.
 */
package de.zalrarix.system.internal

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asComposeImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap

import de.zalrarix.system.ImageMetadata

import java.io.ByteArrayInputStream

import javax.imageio.ImageIO
import javax.imageio.stream.MemoryCacheImageInputStream

import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo

class ImageFactoryServiceImpl : AbstractImageFactoryService() {

    override fun imageBitmapFromBytes(encodedImageData: ByteArray): ImageBitmap {
        return Image.makeFromEncoded(encodedImageData).toComposeImageBitmap()
    }

    override fun imageBitmapFromArgb(rawArgbImageData: IntArray, width: Int, height: Int): ImageBitmap {
        return imageBitmapFromBgra(
            // Convert to BGRA for Skia
            argbIntsToBgraBytes(rawArgbImageData, ByteArray(width * height * Int.SIZE_BYTES)),
            width,
            height,
        )
    }

    override fun getMetadata(encodedImageData: ByteArray): ImageMetadata {
        MemoryCacheImageInputStream(ByteArrayInputStream(encodedImageData))
            .use { inputStream ->
                val readers = ImageIO.getImageReaders(inputStream)
                if (!readers.hasNext()) throw IllegalArgumentException("Unsupported image format.")
                // Only the first reader that ImageIO offers for the stream is used, and width and
                // height are taken from image index 0.
                val reader = readers.next()
                try {
                    reader.input = inputStream
                    return ImageMetadata(reader.getWidth(0), reader.getHeight(0))
                } finally {
                    // Runs even when reading the dimensions throws, so the reader is always
                    // released.
                    reader.dispose()
                }
            }
    }

    private fun imageBitmapFromBgra(rawBgraImageData: ByteArray, width: Int, height: Int): ImageBitmap {
        val bitmap = Bitmap()
        bitmap.allocPixels(
            ImageInfo.makeS32(width, height, ColorAlphaType.UNPREMUL)
        )
        bitmap.installPixels(rawBgraImageData)
        return bitmap.asComposeImageBitmap()
    }
}

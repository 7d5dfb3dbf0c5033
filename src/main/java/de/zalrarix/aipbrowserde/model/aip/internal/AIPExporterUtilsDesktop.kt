/*
 * Turns an encoded page image into a rotated and cropped image, encoded as PNG, JPEG, WebP,
 * GeoTIFF or PDF. createCroppedSubimage decodes the bytes and rotates the page by a multiple of a
 * quarter turn into a new image. It then checks and crops the region in rotated coordinates and
 * passes the result to one of three writers. GeoTIFF output is georeferenced in WGS84 from the
 * given bounds, and PDF output goes to writeGeoPdf together with geoRef. The other formats go
 * through ImageIO, with compression settings taken from the two maps.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.model.aip.AIPPageGeoReference
import de.zalrarix.mpcore.gis.geotiff.GeoTiffWriter
import de.zalrarix.mpcore.gis.geotiff.OriginLocation
import de.zalrarix.mpcore.gis.geotiff.RasterGeoReference
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import javax.imageio.ImageWriter
import javax.imageio.metadata.IIOInvalidTreeException

/**
 * ImageIO compression type for each format used by writeImageIo; null leaves the type unset, so
 * the writer keeps its default.
 */
private val compType = mapOf(
    "png" to null,
    "jpg" to null,
    "webp" to "Lossy",
)

/**
 * Compression quality for each ImageIO format, on ImageIO's 0 to 1 scale; tiff and pdf have no
 * entry here.
 */
private val compQuality = mapOf(
    "png" to 1.0f,
    "jpg" to 0.75f,
    "webp" to 0.75f,
)

/**
 * x, y, width and height are pixels of the page after rotation, and a width or height of 0 means
 * up to the edge. The four bounds are used only for tiff and geoRef only for pdf.
 */
fun createCroppedSubimage(
    pageImageBytes: ByteArray,
    geoRef: AIPPageGeoReference?,
    x: Int,
    y: Int,
    width: Int,
    height: Int,
    westBound: Double,
    eastBound: Double,
    southBound: Double,
    northBound: Double,
    rotationOffset: Int,
    format: String,
    description: String,
) : ByteArray {
    require(rotationOffset == 0 || rotationOffset == 90 || rotationOffset == 180 || rotationOffset == 270) { "Rotation offset must be one of 0, 90, 180 or 270 but was $rotationOffset" }
    require(format == "png" || format == "jpg" || format == "webp" || format == "tiff" || format == "pdf") { "Unsupported image format: $format. Must be 'png', 'jpg', 'webp', 'tiff' or 'pdf'." }

    // ImageIO.read returns null if no installed reader recognises the bytes, and the next access
    // to pageImage then throws.
    val pageImage = ImageIO.read(ByteArrayInputStream(pageImageBytes))

    val needsRotation = (rotationOffset == 90 || rotationOffset == 270)
    // After a quarter turn the sides swap: a 600x800 page rotated by 90 or 270 becomes 800 wide
    // and 600 tall, and the range checks below use these swapped sizes.
    val pageImageWidth = if (needsRotation) pageImage.height else pageImage.width
    val pageImageHeight = if (needsRotation) pageImage.width else pageImage.height

    require(x in 0..pageImageWidth) { "X must be in range [0, $pageImageWidth] but was $x." }
    require(y in 0..pageImageHeight) { "Y must be in range [0, $pageImageHeight] but was $y." }
    require(width in 0..pageImageWidth - x) { "Width must be in range [0, ${pageImageWidth - x}] but was $width." }
    require(height in 0..pageImageHeight - y) { "Height must be in range [0, ${pageImageHeight - y}] but was $height." }

    // Zero width or height means the rest of the rotated dimension from x or y.
    val w = if (width > 0) width else pageImageWidth - x
    // Example: with a rotated height of 600 and y = 150, a height of 0 gives h = 450.
    val h = if (height > 0) height else pageImageHeight - y

    // Rotation draws into a new image and leaves pageImage unchanged; an offset of 0 reuses the
    // decoded image as it is.
    val rotatedImage = if (rotationOffset == 0) pageImage else {
        val tmpSubimage = when (rotationOffset) {
            180 -> BufferedImage(pageImage.width, pageImage.height, copyType(pageImage))
            else -> BufferedImage(pageImage.height, pageImage.width, copyType(pageImage))
        }
        val graphics = tmpSubimage.createGraphics()
        when (rotationOffset) {
            // Java2D rotates about the origin, so each translate moves the rotated page back
            // inside the canvas: for 90, a source pixel (px, py) lands at (H - py, px), where H is
            // the page height.
            90 -> graphics.translate(pageImage.height.toDouble(), 0.0)
            180 -> graphics.translate(pageImage.width.toDouble(), pageImage.height.toDouble())
            270 -> graphics.translate(0.0, pageImage.width.toDouble())
        }

        graphics.rotate(Math.toRadians(rotationOffset.toDouble()))
        graphics.drawImage(pageImage, null, 0, 0)

        tmpSubimage
    }

    // Cropping is skipped only when all four values are zero; x = 0 and y = 0 with a nonzero width
    // still crop through getSubimage with w and h.
    val croppedSubimage = if (x == 0 && y == 0 && width == 0 && height == 0) rotatedImage else {
        val tmpSubimage = rotatedImage.getSubimage(x, y, w, h)
        if (format == "webp") {
            // Draw the subimage into an image of its own instead of sharing the parent's raster.
            BufferedImage(tmpSubimage.width, tmpSubimage.height, copyType(tmpSubimage)).apply {
                createGraphics().drawImage(tmpSubimage, null, 0, 0)
            }
        } else {
            tmpSubimage
        }
    }

    return ByteArrayOutputStream().use { inMemoryOutputStream ->
        if (format == "tiff") {
            writeGeoTiff(
                croppedSubimage,
                westBound,
                eastBound,
                southBound,
                northBound,
                "ZLib",
                1.0,
                inMemoryOutputStream,
                description,
            )
        } else if (format == "pdf") {
            writeGeoPdf(croppedSubimage, geoRef, "png", compQuality["jpg"]!!, inMemoryOutputStream)
        } else {
            writeImageIo(croppedSubimage, format, inMemoryOutputStream)
        }
        inMemoryOutputStream.toByteArray()
    }
}

/**
 * The type of a new image to draw [image] into: a custom type cannot be created, and an indexed one
 * would get a default palette that changes the colours, so both become ARGB.
 */
private fun copyType(image: BufferedImage): Int = when (image.type) {
    BufferedImage.TYPE_CUSTOM, BufferedImage.TYPE_BYTE_INDEXED, BufferedImage.TYPE_BYTE_BINARY -> BufferedImage.TYPE_INT_ARGB
    else -> image.type
}

private fun writeGeoTiff(
    image: BufferedImage,
    westBound: Double,
    eastBound: Double,
    southBound: Double,
    northBound: Double,
    compType: String,
    compQuality: Double,
    outputStream: OutputStream,
    description: String,
) {
    try {
        val location = OriginLocation.OUTER
        // Degrees per pixel: bounds from 10.0 to 12.0 across 400 pixels give 0.005. Because south
        // minus north is negative, north 50.0, south 48.0 and 200 rows give -0.01, which steps
        // downward from the northwest origin.
        val resolutionX = (eastBound - westBound) / image.width
        val resolutionY = (southBound - northBound) / image.height
        val epsgCode = 4326 // WGS84
        val ref =
            RasterGeoReference(location, resolutionX, resolutionY, westBound, northBound, epsgCode)

        GeoTiffWriter.save(image, ref, outputStream, compType, compQuality, description)

    } catch (e: IOException) {
        // The IOException is rethrown unchecked, so tiff failures reach callers as
        // RuntimeException, while the ImageIO path can throw IOException.
        throw RuntimeException(e)
    }
}


/**
 * Only the first writer from the iterator is used, because the null check in the loop condition
 * stops after one. If no writer is registered for the format name, an IOException is thrown.
 */
private fun createWriter(format: String): ImageWriter {
    var writer: ImageWriter? = null
    val iter = ImageIO.getImageWritersByFormatName(format)
    while (iter.hasNext() && writer == null) {
        writer = iter.next()
    }
    return writer ?: throw IOException("Could not create an ImageIO writer for format: $format")
}

private fun write(img: BufferedImage, writer: ImageWriter, compType: String?, compQuality: Float?) {
    try {
        writer.defaultWriteParam.apply {
            // ImageWriteParam accepts compressionType and compressionQuality only in explicit mode
            // and throws IllegalStateException otherwise; metadata copying is chosen when neither
            // is given.
            if (compType != null || compQuality != null) {
                compressionMode = ImageWriteParam.MODE_EXPLICIT
            } else {
                compressionMode = ImageWriteParam.MODE_COPY_FROM_METADATA
            }
            if (compType != null) compressionType = compType
            if (compQuality != null) compressionQuality = compQuality
        }.also { writeParam ->
            writer.write(
                null,
                IIOImage(img, null, null),
                writeParam
            )
        }
    } catch (e: IIOInvalidTreeException) {
        throw IOException(
            "Could not write the meta data because: ${e.localizedMessage}",
            e
        )
    }
}

private fun writeImageIo(image: BufferedImage, format: String, outputStream: OutputStream) {
    require(format == "png" || format == "jpg" || format == "webp") { "Unsupported image format: $format. Must be 'png', 'jpg' or 'webp'." }

    // JPEG has no alpha channel: the JDK's writer rejects such images ("Bogus input colorspace").
    val img = if (format == "jpg" && image.colorModel.hasAlpha()) BufferedImage(image.width, image.height, BufferedImage.TYPE_INT_RGB)
        .apply { createGraphics().drawImage(image, 0, 0, java.awt.Color.WHITE, null) } else image
    val stream = ImageIO.createImageOutputStream(outputStream)
    val writer = createWriter(format)
    writer.output = stream
    // The require above limits format to keys present in both maps, so neither lookup can miss.
    write(img, writer, compType[format], compQuality[format])
    // flush pushes buffered bytes into outputStream before the stream is closed; the writer is
    // disposed last.
    stream.flush()
    stream.close()
    writer.dispose()
}

package de.zalrarix.mpcore.gis.geotiff

import java.awt.image.BufferedImage
import java.io.IOException
import java.io.OutputStream
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageTypeSpecifier
import javax.imageio.ImageWriteParam
import javax.imageio.plugins.tiff.BaselineTIFFTagSet
import javax.imageio.plugins.tiff.GeoTIFFTagSet
import javax.imageio.plugins.tiff.TIFFDirectory
import javax.imageio.plugins.tiff.TIFFField
import javax.imageio.plugins.tiff.TIFFTag

/**
 * Writes GeoTIFF files with the JDK's TIFF plugin: the model tie point, the model pixel scale and
 * the geo key directory for the EPSG code of the [RasterGeoReference].
 */
object GeoTiffWriter {
    private const val GT_MODEL_TYPE_GEO_KEY = 1024
    private const val GT_RASTER_TYPE_GEO_KEY = 1025
    private const val GEOGRAPHIC_TYPE_GEO_KEY = 2048
    private const val PROJECTED_CS_TYPE_GEO_KEY = 3072
    private const val MODEL_TYPE_PROJECTED = 1
    private const val MODEL_TYPE_GEOGRAPHIC = 2
    private const val RASTER_PIXEL_IS_AREA = 1
    private const val RASTER_PIXEL_IS_POINT = 2

    /**
     * Writes [image] as GeoTIFF to [outputStream] with the TIFF compression [compType] (e.g.
     * "ZLib", "LZW", "Deflate") at [compQuality] (0 to 1) and [description] as image description.
     */
    fun save(
        image: BufferedImage,
        ref: RasterGeoReference,
        outputStream: OutputStream,
        compType: String,
        compQuality: Double,
        description: String,
    ) {
        val writer = ImageIO.getImageWritersByFormatName("tiff").asSequence().firstOrNull()
            ?: throw IOException("Could not create an ImageIO writer for format: tiff")
        try {
            val param = writer.defaultWriteParam.apply {
                compressionMode = ImageWriteParam.MODE_EXPLICIT
                compressionType = compType
                compressionQuality = compQuality.toFloat()
            }
            val defaultMetadata =
                writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), param)
            val directory = TIFFDirectory.createFromMetadata(defaultMetadata)
            val geoTags = GeoTIFFTagSet.getInstance()

            directory.addTIFFField(
                TIFFField(
                    BaselineTIFFTagSet.getInstance().getTag(BaselineTIFFTagSet.TAG_IMAGE_DESCRIPTION),
                    TIFFTag.TIFF_ASCII, 1, arrayOf(description)
                )
            )
            // Raster (0, 0, 0) ties to model (originX, originY, 0).
            directory.addTIFFField(
                TIFFField(
                    geoTags.getTag(GeoTIFFTagSet.TAG_MODEL_TIE_POINT), TIFFTag.TIFF_DOUBLE, 6,
                    doubleArrayOf(0.0, 0.0, 0.0, ref.originX, ref.originY, 0.0)
                )
            )
            // GeoTIFF maps rows by Y = originY - row * scaleY, so a north-up raster has a positive
            // scaleY while its resolutionY is negative.
            directory.addTIFFField(
                TIFFField(
                    geoTags.getTag(GeoTIFFTagSet.TAG_MODEL_PIXEL_SCALE), TIFFTag.TIFF_DOUBLE, 3,
                    doubleArrayOf(ref.resolutionX, -ref.resolutionY, 0.0)
                )
            )
            // EPSG codes 4000 to 4999 name geographic coordinate systems, the others projected
            // ones.
            val isGeographic = ref.epsgCode in 4000..4999
            val geoKeys = intArrayOf(
                1, 1, 0, 3, // key directory version 1, revision 1.0, three keys
                GT_MODEL_TYPE_GEO_KEY, 0, 1, if (isGeographic) MODEL_TYPE_GEOGRAPHIC else MODEL_TYPE_PROJECTED,
                GT_RASTER_TYPE_GEO_KEY, 0, 1,
                if (ref.location == OriginLocation.OUTER) RASTER_PIXEL_IS_AREA else RASTER_PIXEL_IS_POINT,
                if (isGeographic) GEOGRAPHIC_TYPE_GEO_KEY else PROJECTED_CS_TYPE_GEO_KEY, 0, 1, ref.epsgCode,
            )
            directory.addTIFFField(
                TIFFField(
                    geoTags.getTag(GeoTIFFTagSet.TAG_GEO_KEY_DIRECTORY), TIFFTag.TIFF_SHORT, geoKeys.size,
                    CharArray(geoKeys.size) { geoKeys[it].toChar() }
                )
            )

            val stream = ImageIO.createImageOutputStream(outputStream)
            writer.output = stream
            writer.write(null, IIOImage(image, null, directory.asMetadata), param)
            stream.flush()
            stream.close()
        } finally {
            writer.dispose()
        }
    }
}

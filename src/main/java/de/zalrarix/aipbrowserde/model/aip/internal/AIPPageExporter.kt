/*
 * Writes AIP page images to disk through an okio FileSystem and reports each outcome by appending
 * an AIPModelMessage to the caller's list. There are three kinds of export: a plain page image
 * that is optionally rotated, a PDF of several pages handed on to internalExportPageImagesAsPDF,
 * and a georeferenced crop. The georeferenced path runs in a fixed order. It checks the input
 * checksum and requires exactly two reference points, then shifts those points into crop pixel
 * coordinates and builds an affine transform and geographic bounds from them. It then names,
 * encodes and writes the crop and hashes the written bytes, adds an ESRI world file or a .gref
 * JSON file depending on GeoRefType, and finally posts a summary message.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.model.aip.AIPModelMessage
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessageType
import de.zalrarix.aipbrowserde.model.aip.AIPPageGeoReference
import de.zalrarix.aipbrowserde.model.aip.GeoRectangle
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okio.FileSystem
import okio.Path
import okio.buffer
import org.koin.core.component.KoinComponent
import org.lighthousegames.logging.logging

private val log = logging()

/** Special ICAO code for "Locktow" page. */
val artificialICAOCodeLocktow: String = "ED7J"

/**
 * Holds no state besides the injected fileSystem, so the same exporter can be reused for many
 * pages and output directories.
 */
class AIPPageExporter(val fileSystem: FileSystem) : KoinComponent {
  private val jsonFormat = Json { prettyPrint = true }

  fun exportPageImage(
    baseName: String,
    exportDir: Path,
    pageImageBytes: ByteArray,
    rotationOffset: Int,
    messagelist: MutableList<AIPModelMessage>
  ) {
    val format = "png"
    val targetPath = exportDir.resolve("${baseName}.${format}")
    // With no rotation the input bytes are written exactly as given, without decoding or
    // re-encoding.
    if (rotationOffset == 0) {
      fileSystem.sink(targetPath).buffer().use { it.write(pageImageBytes) }
    } else {
      // The crop rectangle and geographic bounds are passed as zeros and geoRef as null. Only
      // rotationOffset, format and baseName carry real values on this path.
      val encodedSubimageBytes =
        createCroppedSubimage(
          pageImageBytes,
          geoRef = null,
          x = 0,
          y = 0,
          width = 0,
          height = 0,
          westBound = 0.0,
          eastBound = 0.0,
          southBound = 0.0,
          northBound = 0.0,
          rotationOffset = rotationOffset,
          format = format,
          description = baseName
        )
      fileSystem.sink(targetPath).buffer().use { it.write(encodedSubimageBytes) }
    }
    // The message is added only after the write finishes. A failing sink throws out of this
    // method, which has no catch, so no message is added in that case.
    messagelist.add(
      AIPModelMessage(
        AIPModelMessageType.INFO,
        "Page export",
        "Selected page exported to<br><small><i>$targetPath</i></small>."
      )
    )
  }

  fun exportPageImagesAsPDF(
    baseName: String,
    exportDir: String,
    pdfPageInfos: List<PDFPageInfo>,
    messagelist: MutableList<AIPModelMessage>
  ) {
    // Arguments are forwarded unchanged. Unlike the other exports, exportDir arrives here as a
    // String.
    internalExportPageImagesAsPDF(baseName, exportDir, pdfPageInfos, messagelist)
  }

  fun exportCroppedGeoreferencedPageImage(
    baseName: String,
    exportDir: Path,
    pageImageBytes: ByteArray,
    geoRef: AIPPageGeoReference,
    geoRefType: GeoRefType,
    messagelist: MutableList<AIPModelMessage>,
    verbose: Boolean = true
  ): String? {
    var croppedImageChecksumHexValue: String? = null
    // This sits outside the try below, so a missing checksum throws a NullPointerException to the
    // caller instead of adding an error message.
    val checksumHexValue = geoRef.info.checksumHexValue!!
    if (pageImageBytes.hasValidHexChecksum(
        checksumHexValue, geoRef.info.checksumAlgorithm)) {
      if (geoRef.refPoints.size == 2) {
        try {
          // For example, cropMinX 100 and cropMaxX 900 give a width of 800 pixels.
          val croppedImageWidth = geoRef.info.cropMaxX - geoRef.info.cropMinX
          val croppedImageHeight = geoRef.info.cropMaxY - geoRef.info.cropMinY
          // Each reference point becomes [lon, lat, x, y], with its pixel moved into the crop's
          // frame. A point at x 350 with cropMinX 100 becomes x 250, so the transform maps pixels
          // of the cropped image.
          val refPointTuples =
            geoRef.refPoints.map { refPoint ->
              doubleArrayOf(
                refPoint.longitude, // lon
                refPoint.latitude, // lat
                refPoint.x - geoRef.info.cropMinX, // x
                refPoint.y - geoRef.info.cropMinY) // y
            }
          val rcToGcTransform = createRcToGcTransform(refPointTuples)
          // The bounds cover the whole cropped image, from pixel (0, 0) to (width, height).
          val gab =
            createGeoAreaBounds(0.0, 0.0, croppedImageWidth.toDouble(), croppedImageHeight.toDouble(), rcToGcTransform)
          val exportedFiles: MutableList<String> = mutableListOf()
          // Only VfrNav and SimpleVfr get bounds in the file name, for example
          // "_7.5_50.25_8.0_49.75" in the order west, north, east, south.
          val geoRefExtension =
            when (geoRefType) {
              GeoRefType.VfrNav,
              GeoRefType.SimpleVfr -> createVFRNavGeoInfo(gab)
              else -> ""
            }
          val format = geoRefType.imageFormat
          // SimpleVfr names the file after the four-letter code, so "EDFE Egelsbach" becomes
          // "EDFE_….png". Every other type uses "<baseName>-geo".
          val croppedImageName =
            (when (geoRefType) {
                GeoRefType.SimpleVfr -> codeFromBaseName(baseName)
                else -> "${baseName}-geo"
              }) + "${geoRefExtension}.${format}"
          val croppedImagePath = exportDir.resolve(croppedImageName)
          val encodedSubimageBytes =
            createCroppedSubimage(
              pageImageBytes,
              geoRef = geoRef,
              x = geoRef.info.cropMinX,
              y = geoRef.info.cropMinY,
              width = croppedImageWidth,
              height = croppedImageHeight,
              westBound = gab.west,
              eastBound = gab.east,
              southBound = gab.south,
              northBound = gab.north,
              rotationOffset = geoRef.info.rotationOffset,
              format = format,
              description = baseName)
          fileSystem.sink(croppedImagePath).buffer().use { it.write(encodedSubimageBytes) }
          // The checksum is set after the image write, so an exception from a later sidecar write
          // still leaves it non-null. The method then returns this checksum alongside an error
          // message.
          croppedImageChecksumHexValue = hexChecksum(encodedSubimageBytes)
          log.debug { "$croppedImageName checksum = $croppedImageChecksumHexValue" }
          exportedFiles.add("<small><i>$croppedImagePath</i></small>")
          if (geoRefType == GeoRefType.EsriWf) {
            // An unsupported format throws here. The catch below turns that into an error message,
            // but the image has already been written by then.
            val esriFileExtension =
              when (format) {
                "jpg" -> "jgw"
                "png" -> "pgw"
                "webp" -> "wpw"
                else -> throw IllegalArgumentException("Unsupported image format: $format")
              }
            val esriWfName = "${baseName}-geo${geoRefExtension}.${esriFileExtension}"
            val esriWfNamePath = exportDir.resolve(esriWfName)
            val m = rcToGcTransform.matrixEntries
            // World file line order: A, D, B, E, C, F of the affine transform.
            fileSystem.sink(esriWfNamePath).buffer().use {
              it.writeUtf8("${m[0]}\n${m[3]}\n${m[1]}\n${m[4]}\n${m[2]}\n${m[5]}")
            }
            exportedFiles.add("<small><i>$esriWfNamePath</i></small>")
          }
          if (geoRefType == GeoRefType.MpCoPilot) {
            // filePath holds only the image file name, so it is read relative to the directory of
            // the .gref file, which is written to the same exportDir. The stored checksum and the
            // reference points both describe the cropped image, not the original page.
            val gRef =
              GRef(
                id = baseName,
                filePath = croppedImagePath.name,
                checksumAlgorithm = defaultChecksumAlgorithm,
                checksumHexValue = croppedImageChecksumHexValue,
                imgWidth = croppedImageWidth,
                imgHeight = croppedImageHeight,
                refPointTuples = refPointTuples)
            val gRefName = "${baseName}-geo${geoRefExtension}.gref"
            val gRefNamePath = exportDir.resolve(gRefName)
            val gRefFormat =
              Json {
                prettyPrint = true
              }
            fileSystem.sink(gRefNamePath).buffer().use {
              it.writeUtf8(gRefFormat.encodeToString(gRef))
            }
            exportedFiles.add("<small><i>$gRefNamePath</i></small>")
          }
          // verbose suppresses only the success message. Error messages are always added.
          if (verbose) {
            messagelist.add(
              AIPModelMessage(
                AIPModelMessageType.INFO,
                "Georeferenced image export",
                "Georeferenced, cropped image of selected page exported to<br>" +
                    "${exportedFiles.joinToString("<br>")}."))
          }
        } catch (e: Exception) {
          // Any exception from the transform, the encoding or a file write ends up here. Files
          // written before the failure are left in place.
          messagelist.add(
            AIPModelMessage(
              AIPModelMessageType.ERROR,
              "Georeferenced image export",
              "Failed to export georeferenced, cropped image of selected page."))
          log.error(e) { "Exception:" }
        }
      } else {
        messagelist.add(
          AIPModelMessage(
            AIPModelMessageType.ERROR,
            "Georeferenced image export",
            "The georeferenced export only works with exactly two reference points."))
      }
    } else {
      messagelist.add(
        AIPModelMessage(
          AIPModelMessageType.ERROR,
          "Georeferenced image export",
          "The checksum of the input image is wrong."))
    }
    return croppedImageChecksumHexValue
  }

  private fun createVFRNavGeoInfo(geoRectangle: GeoRectangle): String {
    // Converting to Float shortens the printed coordinates, for example 7.50000001 is written with
    // fewer digits than as a Double.
    return try {
      ("_" +
        geoRectangle.west.toFloat() +
        "_" +
        geoRectangle.north.toFloat() +
        "_" +
        geoRectangle.east.toFloat() +
        "_" +
        geoRectangle.south.toFloat())
    } catch (e: Exception) {
      log.error(e) { "Failed to create the geo-referencing file extension." }
      ""
    }
  }

  /**
   * Rules: a name starting with "Locktow" maps to ED7J. Otherwise the name must have four
   * upper-case letters followed by a space, as in "EDFE Egelsbach" → "EDFE". Anything else yields
   * "XXXX", for example "Edfe x" or a name shorter than five characters.
   */
  private fun codeFromBaseName(baseName: String): String {
    return if (baseName.startsWith("Locktow")) {
      log.info { "Artificial ICAO code generated for aerodrome 'Locktow'." }
      artificialICAOCodeLocktow
    } else {
      if (baseName.length >= 5 && baseName[4] == ' ') {
        val code = baseName.take(4)
        // Digits fail isUpperCase, so a name such as "ED7J Foo" would also give "XXXX".
        if (code[0].isUpperCase() &&
          code[1].isUpperCase() &&
          code[2].isUpperCase() &&
          code[3].isUpperCase()) {
          code
        } else {
          log.error { "Code '$code' from base name '$baseName' does not seem to be valid." }
          "XXXX"
        }
      } else {
        log.error { "Cannot extract code from base name '$baseName'." }
        "XXXX"
      }
    }
  }

  /**
   * This is the .gref JSON written for MpCoPilot. The refPointTuples list is serialized as an
   * array of four-number arrays [lon, lat, x, y].
   */
  @Serializable
  private data class GRef(
    val id: String,
    val filePath: String,
    val checksumAlgorithm: String,
    val checksumHexValue: String,
    val imgWidth: Int,
    val imgHeight: Int,
    val refPointTuples: List<DoubleArray>,
  )
}

/*
 * Runs exports through the model StandIn shares across tests and checks the written files (images,
 * world file, GeoTIFF tags, geo PDF, JSON and CSV) and the messages posted. Because the model and
 * its message list persist between tests, each test first takes the message count, then waits only
 * for messages after it. Settings, geo-references and the export directory a test changes are
 * restored before its assertions or in a finally block.
 */
package de.zalrarix.aipbrowserde.export

import StandIn
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessage
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessageType
import de.zalrarix.aipbrowserde.model.aip.AIPPageGeoReference
import de.zalrarix.aipbrowserde.model.aip.GeoInfo
import de.zalrarix.aipbrowserde.model.aip.GeoRefPoint
import de.zalrarix.aipbrowserde.model.aip.internal.AIPModelImpl
import de.zalrarix.aipbrowserde.model.aip.internal.createCroppedSubimage
import kotlinx.collections.immutable.persistentListOf
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.apache.pdfbox.Loader
import org.apache.pdfbox.cos.COSName
import java.awt.Color
import java.awt.image.BufferedImage
import java.awt.image.DataBuffer
import java.awt.image.IndexColorModel
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import javax.imageio.ImageIO
import javax.imageio.ImageTypeSpecifier
import javax.imageio.plugins.tiff.TIFFDirectory
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertTrue

internal val model get() = StandIn.aipModel
internal val exportDir get() = File(StandIn.home, "AIPBrowserDE-Export")
/**
 * Hex SHA-256, compared with the checksums the exports write.
 */
internal fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

/** Waits until a message after the first [after] ones fulfils [predicate] and returns it. */
internal fun awaitMessage(after: Int, predicate: (AIPModelMessage) -> Boolean): AIPModelMessage =
    StandIn.awaitState { it.messages.drop(after).any(predicate) }.messages.drop(after).first(predicate)

/**
 * Waits for a built tree and no running update, then returns the message count to pass to
 * awaitMessage as after.
 */
internal fun ready() = StandIn.awaitState { it.rootReference != null && !it.isUpdatingDatabase }.messages.size

class PageExportTest {
    /**
     * Re-read on each access, so counts before and after a delete or import differ.
     */
    private val geoInfos get() = (model as AIPModelImpl).aipDBManager.allAIPPageGeoReferences

    private fun selectTitle(title: String) {
        val ref = model.getAllReferences().first { it.title_en == title }
        model.select(ref)
        // Waits until the selection is that reference and no update runs.
        StandIn.awaitState { it.selection.reference == ref && !it.isUpdatingDatabase }
    }

    @Test
    fun savesPageWithGeoReferenceInEachSwitchedOnFormat() {
        ready()
        // A text page: its image (rendered from PDF) has alpha, which JPEG cannot hold.
        selectTitle("EDFE Aerodrome data")
        val state = model.aipModelState.value.selection
        val image = ImageIO.read(state.pageImage!!.inputStream())
        assertTrue(image.colorModel.hasAlpha())
        // Crop 1000 x 1200 px at (100, 100); 800 px between the points are 0.1 degrees both ways.
        val geoRef = AIPPageGeoReference("EDFE Aerodrome data",
            GeoInfo(state.page!!.id, state.page!!.effectiveIsoDate, state.page!!.modifIsoDate, "SHA-256", sha256(state.pageImage!!),
                5000, 0, image.width, image.height, 100, 100, 1100, 1300),
            persistentListOf(GeoRefPoint(8.6, 50.0, 200.0, 300.0), GeoRefPoint(8.7, 49.9, 1000.0, 1100.0)))
        // Updates are unlocked before the geo-reference is set; the wait confirms the selection
        // carries it.
        model.setPageGeoReferenceUpdatesLocked(false)
        model.setGeoReferenceOfSelectedPage(geoRef)
        StandIn.awaitState { it.selection.pageGeoReference == geoRef }
        listOf(model::setGeoRefVfrNav, model::setGeoRefSimpleVfr, model::setGeoRefEsri, model::setGeoRefTiff,
            model::setGeoRefPdf, model::setGeoRefMpCoPilot).forEach { it(true) }
        val n = model.aipModelState.value.messages.size
        model.exportSelectedPages()
        val messages = StandIn.awaitState { !it.isUpdatingDatabase }.messages.drop(n)
        // Removed right after the export, before any assertion, so a failing check cannot leave it
        // stored.
        model.setGeoReferenceOfSelectedPage(null)
        StandIn.awaitState { it.selection.pageGeoReference == null }
        // The message list is the failure text, showing what was reported if the count differs.
        assertEquals(7, messages.count { it.type == AIPModelMessageType.INFO }, messages.toString())

        // From 0.1 degree per 800 px = 1.25e-4: crop left x 100 is 100 px west of point 1, 8.6 -
        // 0.0125 = 8.5875; top y 100 is 200 px north of it, 50.0 + 0.025 = 50.025; right x 1100 is
        // 100 px east of point 2, 8.7 + 0.0125 = 8.7125; bottom y 1300 is 200 px south of it, 49.9
        // - 0.025 = 49.875.
        val (west, north, east, south) = listOf(8.5875, 50.025, 8.7125, 49.875)
        assertContentEquals(state.pageImage, File(exportDir, "EDFE Aerodrome data.png").readBytes())
        // Every cropped image is 1000 x 1200 px, the JPEGs included although the source has alpha.
        for (name in listOf("EDFE Aerodrome data-geo_8.5875_50.025_8.7125_49.875.jpg", "EDFE_8.5875_50.025_8.7125_49.875.jpg", "EDFE Aerodrome data-geo.png")) {
            val img = ImageIO.read(File(exportDir, name))
            assertEquals(1000 to 1200, img.width to img.height, name)
        }
        // World file: A, D, B, E, C, F; (C, F) is the crop's upper-left, (C + 1000 A, F + 1200 E) its lower right.
        val (a, d, b, e, c, f) = File(exportDir, "EDFE Aerodrome data-geo.pgw").readLines().map { it.toDouble() }
        // D and B are the world file's rotation terms; zero means north-up.
        assertEquals(listOf(0.0, 0.0), listOf(d, b))
        // Passes with A = 0.125 / 1000 = 1.25e-4 and E = -0.15 / 1200 = -1.25e-4 degrees per
        // pixel.
        listOf(west to c, north to f, east to c + 1000 * a, south to f + 1200 * e).forEach { assertEquals(it.first, it.second, 1e-9) }

        val tiff = ImageIO.createImageInputStream(File(exportDir, "EDFE Aerodrome data-geo.tiff")).use { input ->
            ImageIO.getImageReaders(input).next().run { setInput(input); assertEquals(1000, getWidth(0)); TIFFDirectory.createFromMetadata(getImageMetadata(0)) }
        }
        // GeoTIFF ModelTiepointTag 33922 ties raster point (0, 0, 0) to (west, north, 0); values
        // are rounded to 1e-9 to absorb binary rounding.
        assertContentEquals(doubleArrayOf(0.0, 0.0, 0.0, west, north, 0.0), tiff.getTIFFField(33922).asDoubles.map { Math.round(it * 1e9) / 1e9 }.toDoubleArray())
        // ModelPixelScaleTag 33550 holds 1.25e-4 degrees per pixel for x and y, both positive, and
        // 0 for z.
        assertContentEquals(doubleArrayOf(1.25e-4, 1.25e-4, 0.0), tiff.getTIFFField(33550).asDoubles.map { Math.round(it * 1e12) / 1e12 }.toDoubleArray())

        Loader.loadPDF(File(exportDir, "EDFE Aerodrome data-geo.pdf")).use { doc ->
            val page = doc.getPage(0)
            // One PDF unit per pixel: the page is exactly the crop's size.
            assertEquals(1000f to 1200f, page.mediaBox.width to page.mediaBox.height)
            assertTrue(page.resources.xObjectNames.any { page.resources.isImageXObject(it) })
            val measure = page.viewports.single().measure.cosObject
            assertEquals("GEO", measure.getNameAsString(COSName.SUBTYPE))
            // GPTS: latitude, longitude of upper left, lower left, lower right, upper right.
            val gpts = measure.getCOSArray(COSName.getPDFName("GPTS")).toFloatArray().toList()
            // Compared as floats, the type the array is read back as.
            assertEquals(listOf(north, west, south, west, south, east, north, east).map { it.toFloat() }, gpts)
        }
        val gref = Json.parseToJsonElement(File(exportDir, "EDFE Aerodrome data-geo.gref").readText()).jsonObject
        // The .gref file names the checksum of the exported geo PNG, not of the page image, and
        // the width of the crop.
        assertEquals(sha256(File(exportDir, "EDFE Aerodrome data-geo.png").readBytes()), gref["checksumHexValue"]!!.jsonPrimitive.content)
        assertEquals("1000", gref["imgWidth"]!!.jsonPrimitive.content)
    }

    @Test
    fun savesAerodromeFolderAsPdfWithGeoViewport() {
        val n = ready()
        // Selecting the folder exports all of its pages into one PDF.
        selectTitle("Egelsbach EDFE")
        model.exportSelectedPages()
        awaitMessage(n) { it.title == "Page export" }.let { assertEquals(AIPModelMessageType.INFO, it.type, it.text) }
        Loader.loadPDF(File(exportDir, "Egelsbach EDFE.pdf")).use { doc ->
            assertEquals(3, doc.numberOfPages)
            val section = doc.documentCatalog.documentOutline.firstChild
            assertEquals("Egelsbach EDFE", section.title)
            assertEquals(listOf("EDFE Aerodrome data", "EDFE Aerodrome Chart", "EDFE Visual Approach Chart"), section.children().map { it.title })
            assertTrue(doc.pages.all { p -> p.resources.xObjectNames.any { p.resources.isImageXObject(it) } })
            // The chart carries the stand-in's aux geo-reference.
            assertEquals("GEO", doc.getPage(1).viewports.single().measure.cosObject.getNameAsString(COSName.SUBTYPE))
        }
    }

    @Test
    fun exportsAllPageRelatedMetadata() {
        val n = ready()
        // One call writes both exports and posts one message for each.
        model.exportAllPageRelatedMetadata()
        assertEquals(AIPModelMessageType.INFO, awaitMessage(n) { it.title == "Core model export" }.type)
        assertEquals(AIPModelMessageType.INFO, awaitMessage(n) { it.title == "Geo-info export" }.type)
        val core = Json.parseToJsonElement(File(exportDir, "aipde-core-model-metadata.json").readText()).jsonObject
        assertEquals("1.0.0", core["version"]!!.jsonPrimitive.content)
        assertEquals(10, core["pages"]!!.jsonArray.size)
        assertEquals("index, name, geoModifIsoDate, metaModifIsoDate", File(exportDir, "aipde-geo-info-updates-required.csv").readLines().first())
    }

    @Test
    fun auxMetadataRoundTripRestoresDeletedGeoInfosPreferringUserFile() {
        var n = ready()
        val userFile = File(exportDir, "aipde-aux-model-metadata.json")
        model.exportAuxModelMetadata()
        assertEquals(AIPModelMessageType.INFO, awaitMessage(n) { it.title == "Auxiliary model export" }.type)
        val exported = Json.parseToJsonElement(userFile.readText()).jsonObject
        val total = exported["pageGeoInfos"]!!.jsonArray.size
        assertEquals(geoInfos.size, total)
        // At least two geo-infos are needed, so the one-entry file written below is told apart
        // from the full download by its totals.
        assertTrue(total >= 2)

        n = model.aipModelState.value.messages.size
        // Deleting all geo-infos empties the database, so the import below must add every exported
        // one back.
        model.deleteAllGeoInfos()
        awaitMessage(n) { it.text == "All geo-infos deleted." }
        assertEquals(0, geoInfos.size)

        n = model.aipModelState.value.messages.size
        model.importAuxModelMetadata()
        awaitMessage(n) { it.text == "AIP geo-infos: imported: $total, skipped: 0, invalid: 0, total: $total." }
        assertEquals(total, geoInfos.size)

        // The user's file (now one geo-info) is read, not the downloaded one; existing ones are kept.
        userFile.writeText(JsonObject(exported + ("pageGeoInfos" to JsonArray(exported["pageGeoInfos"]!!.jsonArray.take(1)))).toString())
        // With overwrite off, the one geo-info that already exists is skipped; the total of 1
        // shows the user's file was read.
        model.setGeoRefOverwriteOnImport(false)
        n = model.aipModelState.value.messages.size
        try {
            model.importAuxModelMetadata()
            awaitMessage(n) { it.text == "AIP geo-infos: imported: 0, skipped: 1, invalid: 0, total: 1." }
        } finally {
            // Overwrite goes back on and the user file is removed even when the wait fails.
            model.setGeoRefOverwriteOnImport(true)
            userFile.delete()
        }
    }

    @Test
    fun cropsToThePageEdgeAndRotatesPaletteAndCustomImages() {
        fun png(image: BufferedImage) = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        // Passes zero size and zero for all four doubles; only position and rotation vary.
        fun crop(page: BufferedImage, x: Int, y: Int, rotation: Int) =
            ImageIO.read(createCroppedSubimage(png(page), null, x, y, 0, 0, 0.0, 0.0, 0.0, 0.0, rotation, "png", "p").inputStream())
        // Zero width and height reach from (x, y) to the page's edge.
        assertEquals(70 to 40, crop(BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), 10, 20, 0).let { it.width to it.height })
        val colour = Color(200, 30, 90).rgb // not in a default palette
        // A two-entry palette, index 0 black and index 1 the test colour, so setRGB at (0, 0)
        // stores index 1 exactly.
        val palette = BufferedImage(80, 60, BufferedImage.TYPE_BYTE_INDEXED,
            IndexColorModel(8, 2, byteArrayOf(0, 200.toByte()), byteArrayOf(0, 30), byteArrayOf(0, 90))).apply { setRGB(0, 0, colour) }
        // Rotation 90 of the 80 x 60 image is clockwise: pixel (0, 0) lands at (59, 0) of the 60 x
        // 80 result, with its palette colour kept.
        assertEquals(colour, crop(palette, 0, 0, 90).getRGB(59, 0))
        // Grey plus non-premultiplied alpha, an image type without a predefined BufferedImage
        // constant.
        val greyAlpha = ImageTypeSpecifier.createGrayscale(8, DataBuffer.TYPE_BYTE, false, false).createBufferedImage(80, 60)
        assertEquals(60 to 80, crop(greyAlpha, 0, 0, 270).let { it.width to it.height })
    }

    @Test
    fun missingExportDirectoryGivesErrorMessage() {
        val n = ready()
        val moved = File(exportDir.path + ".moved")
        // The rename must succeed, so the directory must exist when the test starts.
        assertTrue(exportDir.renameTo(moved))
        try {
            model.exportSelectedPages()
            val message = awaitMessage(n) { it.title == "Page export" }
            assertEquals(AIPModelMessage(AIPModelMessageType.ERROR, "Page export", "No export directory exists at<br>'$exportDir'."), message)
            // Waits for the export to finish before the directory is moved back.
            StandIn.awaitState { !it.isUpdatingDatabase }
        } finally {
            moved.renameTo(exportDir)
        }
    }
}

/**
 * Lets the six world-file lines be destructured; List defines component functions only up to
 * component5.
 */
private operator fun <T> List<T>.component6() = this[5]

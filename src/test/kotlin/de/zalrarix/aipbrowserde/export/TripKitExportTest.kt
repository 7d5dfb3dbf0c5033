package de.zalrarix.aipbrowserde.export

import StandIn
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessage
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessageType
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.apache.pdfbox.Loader
import de.zalrarix.core.files.zipDirectory
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import java.io.File
import java.io.IOException
import java.nio.file.Files
import kotlin.io.path.writeText
import java.util.zip.ZipFile
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class TripKitExportTest {
    private val configFile get() = File(exportDir, "trip-kit-config.json")

    /** A config as a user writes it: 5 km around Egelsbach (EDFE); Eisenach (EDGE) lies outside. */
    private fun exportKit(type: String, version: String = "1.0.2", charts: String = ""): List<AIPModelMessage> {
        // The same covered area serves both charts and pages, so one circle decides which charts
        // and which aerodrome pages go into the kit.
        val area = """[{"type": "GeoCircle", "center": {"longitude": 8.6428, "latitude": 49.9608}, "radius": 5000}]"""
        // noZIP is true only for FFCP. The charts argument is spliced in after maxInvScale, so it
        // must begin with a comma, e.g. ", "imageFormat": "pdf"" gives "... "maxInvScale": 100000
        // , "imageFormat": "pdf"}".
        configFile.writeText("""{"version": "$version", "name": "Kit $type", "description": "Around EDFE", "type": "$type", "noZIP": ${type == "FFCP"},
            "charts": {"coveredArea": $area, "minInvScale": 1000, "maxInvScale": 100000 $charts},
            "pages": {"coveredArea": $area, "references": ["AD 1.1 Aerodrome index"], "asSingleFile": false, "useICAOSubdirs": true}}""")
        val n = ready()
        model.exportTripKit { _, _ -> }
        // Messages before index n, where n is what ready returns, are dropped, so only messages
        // from this export remain.
        return StandIn.awaitState { !it.isUpdatingDatabase }.messages.drop(n)
    }

    private fun json(file: File) = Json.parseToJsonElement(file.readText()).jsonObject

    @Test
    fun nativeKitHoldsChartsAndPagesOfTheArea() {
        val messages = exportKit("NATIVE")
        assertTrue(messages.none { it.type == AIPModelMessageType.ERROR }, messages.toString())
        val kit = File(exportDir, "Kit NATIVE")
        assertEquals("Kit NATIVE", json(File(kit, "toc.json"))["name"]!!.jsonPrimitive.content)
        // The table lists the aerodrome page found by the area before the page named in
        // references, and the order is asserted.
        assertEquals(listOf("pages/ED/EDFE/Egelsbach.pdf", "pages/AD 1.1 Aerodrome index.pdf"),
            json(File(kit, "pages/pages_toc.json"))["filePaths"]!!.jsonArray.map { it.jsonPrimitive.content })
        assertEquals(3, Loader.loadPDF(File(kit, "pages/ED/EDFE/Egelsbach.pdf")).use { it.numberOfPages })
        val charts = json(File(kit, "charts/charts_toc.json"))["charts"]!!.jsonArray.map { it.jsonObject }
        assertEquals(listOf("EDFE Aerodrome Chart"), charts.map { it["name"]!!.jsonPrimitive.content })
        // The chart is WebP by default, its checksum that of the file.
        val chart = File(kit, charts[0]["filePath"]!!.jsonPrimitive.content)
        assertEquals("EDFE Aerodrome Chart-geo.webp", chart.name)
        // The checksum in the table must match the bytes on disk, so any later rewrite of the
        // chart file would break this check.
        assertEquals(sha256(chart.readBytes()), charts[0]["checksumHexValue"]!!.jsonPrimitive.content)
        assertEquals(640 to 840, ImageIO.read(chart).let { it.width to it.height })
        // The archive holds the kit folder, so entries are matched by suffix and not by full path.
        ZipFile(File(exportDir, "Kit NATIVE.zip")).use { zip ->
            assertTrue(zip.entries().toList().any { it.name.endsWith("charts/charts_toc.json") })
        }
    }

    @Test
    fun ffcpKitHoldsGeoPdfChartsAndPagesOfTheArea() {
        val messages = exportKit("FFCP", charts = """, "imageFormat": "pdf"""")
        // Stricter than the NATIVE test: no warning may appear either, only INFO.
        assertTrue(messages.none { it.type != AIPModelMessageType.INFO }, messages.toString())
        val kit = File(exportDir, "Kit FFCP")
        assertEquals("Kit FFCP", json(File(kit, "manifest.json"))["name"]!!.jsonPrimitive.content)
        assertEquals(setOf("EDFE_Airport_Egelsbach.pdf", "EDFE_Visual_Aerodrome Chart-geo.pdf"), File(kit, "byop").list()!!.toSet())
        assertEquals(listOf("AD 1.1 Aerodrome index.pdf"), File(kit, "navdata").list()!!.toList())
        // A geo-PDF keeps its georeference in a page viewport, so exactly one is expected on the
        // chart's page.
        Loader.loadPDF(File(kit, "byop/EDFE_Visual_Aerodrome Chart-geo.pdf")).use { assertEquals(1, it.getPage(0).viewports.size) }
        val features = json(File(kit, "layers/covered_charts_area.geojson"))["features"]!!.jsonArray
        // The layer holds the area's boundary and one feature per chart page, identified by its
        // page id.
        assertEquals(listOf("GeoChartsAreaBoundary", "VP00007"), features.map { it.jsonObject["id"]!!.jsonPrimitive.content })
    }

    @Test
    fun zipThatCannotBeWrittenThrows() {
        val kit = Files.createTempDirectory("kit").apply { resolve("toc.json").writeText("{}") }.toOkioPath()
        // The archive's target is the directory being zipped, so writing it fails with
        // IOException.
        assertFailsWith<IOException> { FileSystem.SYSTEM.zipDirectory(kit, kit) } // the archive's path is a directory
    }

    @Test
    fun incompatibleOrMissingConfigGivesErrorMessage() {
        // An unsupported config version stops the export with exactly one error and no other
        // message.
        exportKit("NATIVE", version = "1.1.0").single().let {
            assertEquals(AIPModelMessage(AIPModelMessageType.ERROR, "Trip-Kit export", "Incompatible version of Trip-Kit config file: '$configFile'."), it)
        }
        // The file is deleted and the export is started directly, because exportKit would write
        // the file again.
        configFile.delete()
        val n = ready()
        model.exportTripKit { _, _ -> }
        assertEquals(AIPModelMessage(AIPModelMessageType.ERROR, "Trip-Kit export", "Trip-Kit config file does not exist: '$configFile'."),
            model.aipModelState.value.messages.drop(n).single())
    }
}

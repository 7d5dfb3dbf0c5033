// STAND-IN, not the real thing: generates a small fake AIP VFR web site (in the shape KsoupHTMLScraper reads from
// aip.dfs.de) and the model metadata of the download location (AIPModelImpl's coreModelMetadataUrl and
// auxModelMetadataUrl, and the update message beside them). All content is invented test data: NOT FOR NAVIGATION.
// Served by AipStandInServer.kt.
package stubs.aip

import kotlinx.serialization.json.*
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.apache.pdfbox.rendering.PDFRenderer
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.Path2D
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.time.LocalDate
import java.util.Base64
import javax.imageio.ImageIO
import kotlin.math.*

enum class Kind { FOLDER, TEXT, AD_CHART, VAC, ENR_CHART }

/** A folder or page of the fake AIP; [modif2] is the page's modification date in edition 2 (the changed page). */
class Node(
    val id: String, val de: String, val en: String, val kind: Kind = Kind.FOLDER, val modif: String = "",
    val arp: Pair<Double, Double>? = null, val modif2: String? = null, val children: List<Node> = listOf(),
    val text: List<String> = listOf(),
)

private fun f(id: String, de: String, en: String, vararg c: Node) = Node(id, de, en, children = c.toList())

private val EDFE = 49.9608 to 8.6428
private val EDGE = 50.9917 to 10.4794

val aipTree = f("C00001", "AIP VFR Deutschland", "AIP VFR Germany",
    f("C00002", "GEN Allgemeines", "GEN General",
        Node("P00001", "GEN 0.1 Vorwort", "GEN 0.1 Preface", Kind.TEXT, "2025-03-20",
            text = listOf("This AIP VFR is a stand-in holding invented data only.")),
        Node("P00002", "GEN 1.1 Zuständige Behörden", "GEN 1.1 Designated authorities", Kind.TEXT, "2026-02-19",
            text = listOf("Aviation authorities of the Länder (stand-in)"))),
    f("C00003", "ENR Streckeninformationen", "ENR En-route",
        Node("P00003", "ENR 1.1 Allgemeine Regeln", "ENR 1.1 General rules", Kind.TEXT, "2025-08-07",
            text = listOf("VFR flights keep the minima of SERA.5001.")),
        Node("P00004", "ENR 6 Luftraumübersicht", "ENR 6 Airspace overview", Kind.ENR_CHART, "2026-06-11")),
    f("C00004", "AD Flugplätze", "AD Aerodromes",
        Node("P00005", "AD 1.1 Flugplatzverzeichnis", "AD 1.1 Aerodrome index", Kind.TEXT, "2026-01-22",
            text = listOf("EDFE  Egelsbach", "EDGE  Eisenach-Kindel")),
        f("C00005", "E", "E",
            f("C00006", "Egelsbach EDFE", "Egelsbach EDFE",
                Node("P00006", "EDFE Flugplatzdaten", "EDFE Aerodrome data", Kind.TEXT, "2026-04-16", EDFE,
                    text = listOf("Location indicator: EDFE - EGELSBACH", "RWY 09/27 670 x 20 m ASPH", "Frequency: EGELSBACH INFO 129.430")),
                Node("P00007", "EDFE Flugplatzkarte", "EDFE Aerodrome Chart", Kind.AD_CHART, "2025-05-15", EDFE),
                Node("P00008", "EDFE Sichtanflugkarte", "EDFE Visual Approach Chart", Kind.VAC, "2025-09-04", EDFE,
                    modif2 = "2026-11-26")),
            f("C00007", "Eisenach-Kindel EDGE", "Eisenach-Kindel EDGE",
                Node("P00009", "EDGE Flugplatzdaten", "EDGE Aerodrome data", Kind.TEXT, "2026-03-19", EDGE,
                    text = listOf("Location indicator: EDGE - EISENACH-KINDEL", "RWY 10/28 1000 x 30 m ASPH")),
                Node("P00010", "EDGE Flugplatzkarte", "EDGE Aerodrome Chart", Kind.AD_CHART, "2026-07-09", EDGE)))))

private val MONTHS = listOf("JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC")

/** '12 DEC 2026', the form aipDateToIsoDate parses. */
fun aipDate(iso: String): String = LocalDate.parse(iso).let { "%02d %s %d".format(it.dayOfMonth, MONTHS[it.monthValue - 1], it.year) }

/** Maps lat/lon linearly into an aerodrome chart's map frame (x 80..720, y 160..1000 of an 800x1100 page). */
class GeoFrame(arp: Pair<Double, Double>) {
    val x0 = 80; val y0 = 160; val x1 = 720; val y1 = 1000
    private val lonSpan = 0.06
    val metersPerPixel = lonSpan * 111_320 * cos(arp.first * PI / 180) / (x1 - x0)
    private val latSpan = (y1 - y0) * metersPerPixel / 111_320
    val lonMin = arp.second - lonSpan / 2; val lonMax = arp.second + lonSpan / 2
    val latMax = arp.first + latSpan / 2; val latMin = arp.first - latSpan / 2
    fun x(lon: Double) = x0 + (lon - lonMin) / lonSpan * (x1 - x0)
    fun y(lat: Double) = y0 + (latMax - lat) / latSpan * (y1 - y0)
    private fun minutes(min: Double, max: Double) = (ceil(min * 60).toInt()..floor(max * 60).toInt()).map { it / 60.0 }
    val lonLines = minutes(lonMin, lonMax)
    val latLines = minutes(latMin, latMax)
    /** Scale of the page printed at 96 dpi. */
    val invScale = (metersPerPixel * 1000 / (25.4 / 96)).roundToInt()
}

fun dm(v: Double, hemi: String, degDigits: Int): String {
    val m = (v * 60).roundToInt()
    return "%0${degDigits}d°%02d'%s".format(m / 60, m % 60, hemi)
}

class AipEdition(val edition: Int, val updateVersion: String) {
    val effectiveIso = if (edition >= 2) "2026-11-26" else "2026-10-29"
    /** The dated folder of the current pages, e.g. '2026OCT29'. */
    val dated = LocalDate.parse(effectiveIso).let { "%d%s%02d".format(it.year, MONTHS[it.monthValue - 1], it.dayOfMonth) }

    fun modif(n: Node) = if (edition >= 2 && n.modif2 != null) n.modif2 else n.modif
    private fun hash(s: String) = MessageDigest.getInstance("SHA-1").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
    fun relCurrent(n: Node) = if (n.kind == Kind.FOLDER) "$dated/chapter/${hash(n.id).take(12)}.html"
        else "$dated/pages/${hash(n.id + "|" + modif(n)).take(12)}.html"

    val nodes = mutableListOf<Node>().also { fun add(n: Node) { it.add(n); n.children.forEach(::add) }; add(aipTree) }
    private val parents = nodes.flatMap { p -> p.children.map { it to p } }.toMap()

    /** The stored page image as served: PNG bytes for charts, PDF bytes for text pages. */
    val prints: Map<Node, ByteArray> = nodes.filter { it.kind != Kind.FOLDER }.associateWith { if (it.kind == Kind.TEXT) pdf(it) else png(page(it)) }
    private fun image(n: Node) = if (n.kind == Kind.TEXT) renderPdf(prints[n]!!) else ImageIO.read(prints[n]!!.inputStream())
    private val thumbs = prints.keys.associateWith { png(scaled(image(it), 100)) }

    // --- HTML ---

    fun redirectHtml(n: Node) = """<!DOCTYPE html>
<html><head><meta charset="utf-8"><meta http-equiv="refresh" content="0; url=../${relCurrent(n)}"><title>${esc(n.en)}</title></head>
<body></body></html>
"""

    private fun b64(bytes: ByteArray) = "data:image/png;base64," + Base64.getEncoder().encodeToString(bytes)
    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")
    private fun langs(n: Node) = """<span lang="de">${esc(n.de)}</span><span lang="en">${esc(n.en)}</span>"""

    fun currentHtml(n: Node): String {
        val crumbs = generateSequence(n) { parents[it] }.toList().reversed().joinToString(" / ") { """<a href="../../pages/${it.id}.html">${esc(it.en)}</a>""" }
        val headline = if (n.kind == Kind.FOLDER) "<h1>${langs(n)}</h1>"
            else """<div class="page-title"><h1>${esc(n.en)}</h1><span class="modif">${aipDate(modif(n))}</span></div>"""
        val main = if (n.kind == Kind.FOLDER) n.children.joinToString("\n", "<ul class=\"folder-list\">\n", "\n</ul>") { c ->
            if (c.kind == Kind.FOLDER) """<li><a class="folder-link" href="${relCurrent(c).substringAfterLast('/')}">${langs(c)}</a></li>"""
            else """<li><a class="document-link" href="../pages/${relCurrent(c).substringAfterLast('/')}"><span class="document-icon"><img src="${b64(thumbs[c]!!)}" alt=""></span>${langs(c)}</a></li>"""
        } else """<div class="document"><img src="${b64(png(scaled(image(n), 400)))}" alt="${esc(n.en)}"></div>"""
        return """<!DOCTYPE html>
<html lang="de"><head><meta charset="utf-8"><title>${esc(n.en)}</title>
<script>var myPermalink = "pages/${n.id}.html"; var myURL = "${relCurrent(n)}";</script>
</head><body>
<header>
<div class="toolbar"><div class="edition"><span>Gültig ab / Effective</span><span>${aipDate(effectiveIso)}</span></div></div>
<nav class="breadcrumb">$crumbs</nav>
<div class="headlines">$headline</div>
</header>
<main>
$main
</main>
<footer>AIP VFR stand-in: invented data, not for navigation.</footer>
</body></html>
"""
    }

    fun printHtml(n: Node) = """<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>${esc(n.en)}</title></head>
<body><img src="${b64(prints[n]!!)}" alt="${esc(n.en)}"></body></html>
"""

    // --- JSON of the download location, as AIPImporter would build and AIPModelImpl would export it ---

    private val json = Json { prettyPrint = true }
    fun encode(e: JsonElement) = json.encodeToString(JsonElement.serializer(), e)

    fun coreModelMetadata(): JsonObject {
        val folders = mutableListOf<JsonObject>(); val pages = mutableListOf<JsonObject>(); val refs = mutableListOf<JsonObject>()
        val seen = mutableSetOf<String>()
        var pageIndex = 0
        fun ref(refId: String, parentId: String?, n: Node, childIndex: Int, pageIndex: Int?) = refs.add(buildJsonObject {
            put("refId", refId); parentId?.let { put("parentId", it) }; put("childId", "V" + n.id); put("childIndex", childIndex)
            put("title_de", n.de); put("title_en", n.en); put("isFolder", n.kind == Kind.FOLDER); pageIndex?.let { put("pageIndex", it) }
        })
        fun walk(folder: Node, parentId: String?) {
            val id = "V" + folder.id
            if (parentId == null) ref("RXroot/$id", null, folder, 1, null)
            folders.add(buildJsonObject { put("id", id); parentId?.let { put("parentId", it) }; put("effectiveIsoDate", effectiveIso) })
            folder.children.forEachIndexed { i, c ->
                if (c.kind == Kind.FOLDER) walk(c, id)
                else {
                    pageIndex++
                    if (seen.add(c.id)) pages.add(buildJsonObject {
                        put("id", "V" + c.id); put("effectiveIsoDate", effectiveIso); put("modifIsoDate", modif(c))
                        put("headline", c.en); put("rotationOffset", 0)
                    })
                }
                ref("RX$id/V${c.id}", id, c, i + 1, if (c.kind == Kind.FOLDER) null else pageIndex)
            }
        }
        walk(aipTree, null)
        return buildJsonObject {
            put("version", "1.0.0")
            put("folders", buildJsonArray { folders.forEach { add(it) } })
            put("pages", buildJsonArray { pages.forEach { add(it) } })
            put("references", buildJsonArray { refs.forEach { add(it) } })
        }
    }

    fun auxModelMetadata() = buildJsonObject {
        put("version", "1.0.0")
        putJsonArray("pageGeoInfos") {
            nodes.filter { it.kind == Kind.AD_CHART }.forEach { n ->
                val g = GeoFrame(n.arp!!)
                val ul = g.lonLines.first() to g.latLines.last()
                val lr = g.lonLines.last() to g.latLines.first()
                addJsonObject {
                    put("name", n.en)
                    putJsonObject("info") {
                        put("permPageId", "V" + n.id); put("effectiveIsoDate", effectiveIso); put("modifIsoDate", modif(n))
                        put("checksumAlgorithm", "SHA-256"); put("checksumHexValue", sha256Hex(prints[n]!!))
                        put("invScale", g.invScale); put("rotationOffset", 0); put("pageImgWidth", W); put("pageImgHeight", H)
                        put("cropMinX", g.x0); put("cropMinY", g.y0); put("cropMaxX", g.x1); put("cropMaxY", g.y1)
                    }
                    putJsonArray("refPoints") {
                        listOf(ul, lr).forEach { (lon, lat) -> addJsonObject { put("longitude", lon); put("latitude", lat); put("x", g.x(lon)); put("y", g.y(lat)) } }
                    }
                }
            }
        }
    }

    fun updateMessage(downloadBase: String) = buildJsonObject {
        put("version", updateVersion)
        put("headline", "AIP Browser DE $updateVersion")
        put("message", "Version $updateVersion is available (message of the AIP stand-in server, AIP edition $edition effective ${aipDate(effectiveIso)}).")
        put("uri", "$downloadBase/")
    }

    // --- images and PDFs ---

    private fun page(n: Node): BufferedImage {
        val img = BufferedImage(W, H, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g.color = Color.WHITE; g.fillRect(0, 0, W, H); g.color = Color.BLACK
        g.stroke = BasicStroke(2f); g.drawRect(30, 30, W - 60, H - 60)
        g.font(13, Font.PLAIN); g.drawString("AIP VFR GERMANY - STAND-IN, NOT FOR NAVIGATION", 50, 58)
        g.font(26, Font.BOLD); g.drawString(n.en, 50, 100)
        g.font(16, Font.ITALIC); g.drawString(n.de, 50, 130)
        g.font(13, Font.PLAIN); g.drawString("V${n.id}", 50, H - 45); g.drawString(aipDate(modif(n)), W - 150, H - 45)
        g.drawRect(80, 160, 640, 840)
        when (n.kind) {
            Kind.AD_CHART -> adChart(g, n)
            Kind.VAC -> vac(g, n, edition >= 2 && n.modif2 != null)
            else -> enrChart(g)
        }
        g.dispose()
        return img
    }

    private fun adChart(g: Graphics2D, n: Node) {
        val f = GeoFrame(n.arp!!)
        g.font(12, Font.PLAIN); g.stroke = BasicStroke(1f); g.color = Color.GRAY
        f.lonLines.forEach { val x = f.x(it).toInt(); g.drawLine(x, f.y0, x, f.y1); g.drawString(dm(it, "E", 3), x + 3, f.y0 + 15) }
        f.latLines.forEach { val y = f.y(it).toInt(); g.drawLine(f.x0, y, f.x1, y); g.drawString(dm(it, "N", 2), f.x0 + 3, y - 3) }
        val cx = f.x(n.arp.second); val cy = f.y(n.arp.first)
        val len = (if (n.id == "P00007") 670 else 1000) / f.metersPerPixel
        val hdg = (if (n.id == "P00007") 90.0 else 100.0) * PI / 180
        val dx = sin(hdg) * len / 2; val dy = -cos(hdg) * len / 2
        g.color = Color.DARK_GRAY; g.stroke = BasicStroke(12f)
        g.drawLine((cx - dx).toInt(), (cy - dy).toInt(), (cx + dx).toInt(), (cy + dy).toInt())
        g.stroke = BasicStroke(4f); g.color = Color(90, 90, 160)
        g.drawLine((cx - dx / 2).toInt(), (cy - dy / 2 + 40).toInt(), (cx + dx / 2).toInt(), (cy + dy / 2 + 40).toInt())
        g.drawLine(cx.toInt(), cy.toInt(), cx.toInt(), (cy + 40).toInt())
        g.fillRect(cx.toInt() - 40, (cy + 40).toInt(), 80, 40)
        g.color = Color.BLACK; g.drawOval(cx.toInt() - 6, cy.toInt() - 6, 12, 12)
        g.font(14, Font.BOLD); g.drawString("ARP", cx.toInt() + 8, cy.toInt() - 12)
        g.drawString(n.en.take(4), cx.toInt() - 20, (cy + 110).toInt())
        g.font(12, Font.PLAIN); g.drawString("ARP ${dm(n.arp.first, "N", 2)} ${dm(n.arp.second, "E", 3)}", 90, 990)
    }

    private fun vac(g: Graphics2D, n: Node, changed: Boolean) {
        val cx = 400; val cy = 580
        g.stroke = BasicStroke(10f); g.color = Color.DARK_GRAY; g.drawLine(cx - 40, cy, cx + 40, cy)
        g.stroke = BasicStroke(2f); g.color = Color(200, 0, 120)
        g.drawRoundRect(cx - 120, cy - 70, 240, if (changed) 180 else 140, 60, 60)
        val points = listOf("N" to (cx to 220), "S" to (cx to 940), "E" to (680 to cy), "W" to (120 to cy)) +
            (if (changed) listOf("N1" to (560 to 300)) else listOf())
        g.font(14, Font.BOLD)
        points.forEach { (name, p) ->
            val tri = Path2D.Double().apply { moveTo(p.first.toDouble(), p.second - 10.0); lineTo(p.first + 9.0, p.second + 7.0); lineTo(p.first - 9.0, p.second + 7.0); closePath() }
            g.fill(tri); g.drawString(name, p.first + 12, p.second + 5)
            g.drawLine(p.first, p.second, cx + (p.first - cx) / 4, cy + (p.second - cy) / 4)
        }
        g.color = Color.BLACK; g.font(12, Font.PLAIN)
        g.drawString("${n.en.take(4)}  ARP ${dm(n.arp!!.first, "N", 2)} ${dm(n.arp.second, "E", 3)}", 90, 990)
        if (changed) { g.color = Color.RED; g.font(16, Font.BOLD); g.drawString("AMDT: new reporting point N1, circuit extended south", 90, 190) }
    }

    private fun enrChart(g: Graphics2D) {
        g.stroke = BasicStroke(3f); g.color = Color(0, 90, 200)
        g.drawOval(220, 380, 360, 300); g.font(18, Font.BOLD); g.drawString("CTR", 380, 540)
        g.color = Color(200, 0, 120); g.stroke = BasicStroke(2f)
        g.drawPolygon(intArrayOf(130, 670, 700, 160), intArrayOf(250, 230, 900, 940), 4); g.drawString("TMZ", 600, 280)
    }

    private fun pdf(n: Node): ByteArray = PDDocument().use { doc ->
        val page = PDPage(PDRectangle.A4); doc.addPage(page)
        val bold = PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD); val plain = PDType1Font(Standard14Fonts.FontName.HELVETICA)
        PDPageContentStream(doc, page).use { cs ->
            cs.setLineWidth(1.5f); cs.addRect(30f, 30f, 535f, 782f); cs.stroke()
            cs.moveTo(30f, 740f); cs.lineTo(565f, 740f); cs.stroke()
            fun text(font: PDType1Font, size: Float, x: Float, y: Float, s: String) {
                cs.beginText(); cs.setFont(font, size); cs.newLineAtOffset(x, y); cs.showText(s); cs.endText()
            }
            text(plain, 9f, 45f, 795f, "AIP VFR GERMANY - STAND-IN, NOT FOR NAVIGATION")
            text(bold, 18f, 45f, 770f, n.en); text(plain, 12f, 45f, 750f, n.de)
            (n.text + (1..12).map { "${it}. Invented paragraph $it of ${n.en.substringBefore(' ')}." }).forEachIndexed { i, s ->
                text(plain, 11f, 50f, 710f - 22f * i, s)
            }
            text(plain, 9f, 45f, 40f, "V${n.id}"); text(plain, 9f, 480f, 40f, aipDate(modif(n)))
        }
        ByteArrayOutputStream().also { doc.save(it) }.toByteArray()
    }

    private fun renderPdf(bytes: ByteArray): BufferedImage = org.apache.pdfbox.Loader.loadPDF(bytes).use { PDFRenderer(it).renderImage(0) }

    companion object {
        const val W = 800; const val H = 1100
        fun sha256Hex(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
        private fun Graphics2D.font(size: Int, style: Int) { font = Font(Font.SANS_SERIF, style, size) }
        fun png(img: BufferedImage): ByteArray = ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
        fun scaled(src: BufferedImage, width: Int): BufferedImage {
            val h = src.height * width / src.width
            return BufferedImage(width, h, BufferedImage.TYPE_INT_RGB).also { img ->
                img.createGraphics().apply {
                    setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
                    drawImage(src, 0, 0, width, h, null); dispose()
                }
            }
        }
    }
}

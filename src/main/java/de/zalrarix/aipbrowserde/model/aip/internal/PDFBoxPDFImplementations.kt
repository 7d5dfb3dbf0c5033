/*
 * Turns rendered page images into PDF files with PDFBox, optionally tagging pages with GEO measure
 * viewports that map page points to WGS84 coordinates. The multi-page export scales each image
 * into A4 bounds, rotates it by the page's rotation offset, adds a viewport when a geo reference
 * exists, and builds an outline grouped by section. The single-page writer places one image at one
 * point per pixel. Both paths build geo data through createGeoViewport, which sizes the viewport
 * from the crop rectangle and attaches a measure dictionary built from the transformed crop
 * corners and the WGS84 coordinate system dictionary.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.model.aip.AIPModelMessage
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessageType
import de.zalrarix.aipbrowserde.model.aip.AIPPageGeoReference
import java.awt.image.BufferedImage
import java.io.OutputStream
import kotlin.math.abs
import kotlin.math.min
import okio.Path.Companion.toPath
import org.apache.pdfbox.cos.COSArray
import org.apache.pdfbox.cos.COSBase
import org.apache.pdfbox.cos.COSDictionary
import org.apache.pdfbox.cos.COSInteger
import org.apache.pdfbox.cos.COSName
import org.apache.pdfbox.cos.COSString
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitWidthDestination
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem
import org.apache.pdfbox.pdmodel.interactive.measurement.PDMeasureDictionary
import org.apache.pdfbox.pdmodel.interactive.measurement.PDViewportDictionary
import org.apache.pdfbox.util.Matrix
import org.lighthousegames.logging.logging
import org.locationtech.jts.geom.Coordinate

private val log = logging()

/** Export the given page images in a single multi-page PDF file. */
internal fun internalExportPageImagesAsPDF(
    baseName: String,
    exportDir: String,
    pdfPageInfos: List<PDFPageInfo>,
    messagelist: MutableList<AIPModelMessage>,
) {
    val targetPath = exportDir.toPath().resolve(sanitizeAsFilename(baseName) + ".pdf")
    // use closes the document even when an exception is thrown, and the INFO message below is
    // added only after a successful save.
    PDDocument().use { doc ->
        val a4Width = PDRectangle.A4.width.toDouble()
        val a4Height = PDRectangle.A4.height.toDouble()
        // Prepare outline
        val pdOutline = PDDocumentOutline()
        doc.documentCatalog.documentOutline = pdOutline
        // Holds one outline item per distinct section name, so all pages of a section nest under
        // one entry, placed where that section first appears.
        val sectionOutlineMap = mutableMapOf<String, PDOutlineItem>()
        pdfPageInfos.forEachIndexed { pageIndex, pdfPageInfo ->
            val imgWidth = pdfPageInfo.width
            val imgHeight = pdfPageInfo.height
            val imgToPdfScale: Double
            // Taller-than-wide images fit portrait A4, others landscape A4 (image width against A4
            // height), and the smaller factor keeps both sides inside; e.g. 1000x2000 px gives
            // min(595/1000, 842/2000) ≈ 0.421, a page of about 421x842 points.
            if (imgHeight > imgWidth) {
                val scaleX = a4Width / imgWidth
                val scaleY = a4Height / imgHeight
                imgToPdfScale = min(scaleX, scaleY)
            } else {
                val scaleX = a4Height / imgWidth
                val scaleY = a4Width / imgHeight
                imgToPdfScale = min(scaleX, scaleY)
            }
            val pageWidth = (imgWidth * imgToPdfScale).toFloat()
            val pageHeight = (imgHeight * imgToPdfScale).toFloat()
            val rotationOffset = pdfPageInfo.page.rotationOffset.toInt()
            // Quarter turns swap the media box sides so the rotated image fits, while 0 and 180
            // keep them.
            val flipSides = rotationOffset == 90 || rotationOffset == 270
            // Prepare page
            val page =
                if (flipSides) {
                    PDPage(PDRectangle(pageHeight, pageWidth))
                } else {
                    PDPage(PDRectangle(pageWidth, pageHeight))
                }
            // Add GeoReference to PDF page
            val pageGeoReference = pdfPageInfo.pageGeoReference
            if (pageGeoReference != null) {
                // createGeoViewport assumes the page bbox equals the geo reference's image size
                // times the same scale; a gap over 1E-3 points throws IllegalArgumentException
                // before this page is drawn.
                require(abs(page.bBox.width - pageGeoReference.info.pageImgWidth * imgToPdfScale) < 1E-3) {
                    "Illegal page width for viewport transform."
                }
                require(abs(page.bBox.height - pageGeoReference.info.pageImgHeight * imgToPdfScale) < 1E-3) {
                    "Illegal page height for viewport transform."
                }
                // Uncropped mode keeps the crop offset within the full page, and the page index
                // keeps viewport names distinct across pages.
                page.viewports = listOf(createGeoViewport("ChartArea$pageIndex", pageGeoReference, imgToPdfScale, false))
            }
            PDPageContentStream(doc, page).use { contentStream ->
                // Scale image and correct for any rotation
                val pdImage = PDImageXObject.createFromByteArray(doc, pdfPageInfo.image, baseName)
                val m = Matrix()
                // Translating after rotating by -rotationOffset maps the image back onto the page;
                // for 90, point (x, y) becomes (y, -x) then (y, pageWidth - x), spanning
                // pageHeight by pageWidth, the flipped media box. Other offsets than 90, 180 and
                // 270 get no translation.
                when (rotationOffset) {
                    90 -> m.translate(0.0f, pageWidth)
                    180 -> m.translate(pageWidth, pageHeight)
                    270 -> m.translate(pageHeight, 0.0f)
                }
                m.rotate(-Math.toRadians(rotationOffset.toDouble()))
                contentStream.transform(m)
                contentStream.drawImage(pdImage, 0.0f, 0.0f, pageWidth, pageHeight)
            }
            doc.addPage(page)
            // Add page link to outline
            val pageOutline = PDOutlineItem()
            val pageDestination = PDPageFitWidthDestination()
            pageDestination.page = page
            pageOutline.destination = pageDestination
            pageOutline.title = pdfPageInfo.page.headline
            // Pages with a section go under that section's item, which is created and appended to
            // the root on first use; pages without one go directly under the root.
            val parentOutlineNode =
                pdfPageInfo.section?.let { section ->
                    sectionOutlineMap[section] ?: PDOutlineItem().also {
                        it.title = section
                        sectionOutlineMap[section] = it
                        pdOutline.addLast(it)
                    }
                } ?: pdOutline
            parentOutlineNode.addLast(pageOutline)
        }
        pdOutline.openNode()
        doc.save(targetPath.toFile())
    }
    messagelist.add(
        AIPModelMessage(
            AIPModelMessageType.INFO,
            "Page export",
            "Selected pages exported to<br><small><i>$targetPath</i></small>.",
        ),
    )
}

/**
 * Builds the GCS entry of the measure dictionary: WGS84, given both as EPSG 4326 and as a WKT
 * definition.
 */
private fun createWGS84GCSDictionary(): COSDictionary {
    val gcsDictionary = COSDictionary()
    gcsDictionary.setItem(COSName.getPDFName("Type"), COSName.getPDFName("GEOGCS"))
    gcsDictionary.setItem(COSName.getPDFName("EPSG"), COSInteger.get(4326))
    gcsDictionary.setItem(
        COSName.getPDFName("WKT"),
        COSString("GEOGCS[\"GCS_WGS_1984\",DATUM[\"D_WGS_1984\",SPHEROID[\"WGS_1984\",6378137,298.257223563]],PRIMEM[\"Greenwich\",0],UNIT[\"Degree\",0.017453292519943295]]"),
    )
    return gcsDictionary
}

/**
 * Writes a one-page PDF to outputStream at one point per image pixel; PNG is embedded lossless,
 * JPG compressed with compQuality (JPEGFactory expects 0 to 1). Cropped mode places the viewport
 * at the origin, so the crop rectangle is taken as the whole image.
 */
fun writeGeoPdf(
    image: BufferedImage,
    geoRef: AIPPageGeoReference?,
    imgFormat: String,
    compQuality: Float,
    outputStream: OutputStream,
) {
    require(imgFormat == "png" || imgFormat == "jpg") { "Unsupported PDF image format: $imgFormat. Must be either 'png' or 'jpg'." }
    PDDocument().use { doc ->
        val pageWidth = image.width.toFloat()
        val pageHeight = image.height.toFloat()
        val page = PDPage(PDRectangle(pageWidth, pageHeight))
        // Add GeoReference to PDF page
        if (geoRef != null) {
            page.viewports = listOf(createGeoViewport("Layer", geoRef, 1.0, true))
        }
        PDPageContentStream(doc, page).use { contentStream ->
            val pdImage =
                if (imgFormat == "png") {
                    LosslessFactory.createFromImage(doc, image)
                } else {
                    JPEGFactory.createFromImage(doc, image, compQuality)
                }
            contentStream.drawImage(pdImage, 0.0f, 0.0f, pageWidth, pageHeight)
        }
        doc.addPage(page)
        doc.save(outputStream)
    }
}

/**
 * Builds a named viewport whose bbox covers the crop rectangle in PDF points and whose measure
 * georeferences it. Uncropped, y is flipped since image rows count down and PDF y counts up:
 * pageImgHeight 1000, cropMaxY 900 and scale 0.5 give vpY = 50.
 */
private fun createGeoViewport(
    viewportName: String,
    geoReference: AIPPageGeoReference,
    imgToPdfScale: Double,
    cropped: Boolean,
): PDViewportDictionary {
    val info = geoReference.info
    val vpX: Double = if (cropped) 0.0 else info.cropMinX * imgToPdfScale
    val vpY: Double = if (cropped) 0.0 else (info.pageImgHeight - info.cropMaxY) * imgToPdfScale
    val vpWidth: Double = (info.cropMaxX - info.cropMinX) * imgToPdfScale
    val vpHeight: Double = (info.cropMaxY - info.cropMinY) * imgToPdfScale
    val viewport = PDViewportDictionary()
    viewport.name = viewportName
    viewport.bBox = PDRectangle(vpX.toFloat(), vpY.toFloat(), vpWidth.toFloat(), vpHeight.toFloat())
    viewport.measure = PDMeasureDictionary(createGeoMeasureDictionary(geoReference))
    return viewport
}

private fun createGeoMeasureDictionary(geoReference: AIPPageGeoReference): COSDictionary {
    val bounds = mutableListOf<COSBase>()
    val gpts = mutableListOf<COSBase>()
    val lpts = mutableListOf<COSBase>()
    // The four crop corners are mapped from raster column/row to geographic coordinates.
    val rcToGc = createRcToGcTransform(geoReference, false)
    val gcUl = Coordinate()
    rcToGc.transform(Coordinate(geoReference.info.cropMinX.toDouble(), geoReference.info.cropMinY.toDouble()), gcUl)
    val gcLl = Coordinate()
    rcToGc.transform(Coordinate(geoReference.info.cropMinX.toDouble(), geoReference.info.cropMaxY.toDouble()), gcLl)
    val gcLr = Coordinate()
    rcToGc.transform(Coordinate(geoReference.info.cropMaxX.toDouble(), geoReference.info.cropMaxY.toDouble()), gcLr)
    val gcUr = Coordinate()
    rcToGc.transform(Coordinate(geoReference.info.cropMaxX.toDouble(), geoReference.info.cropMinY.toDouble()), gcUr)
    // Upper left
    bounds.add(COSInteger.get(0)) // Image X
    bounds.add(COSInteger.get(1)) // Image Y
    gpts.add(COSDouble(gcUl.y))
    gpts.add(COSDouble(gcUl.x))
    lpts.add(COSInteger.get(0)) // 0 - 1
    lpts.add(COSInteger.get(1)) // 0 - 1
    // Lower left
    bounds.add(COSInteger.get(0)) // Image X
    bounds.add(COSInteger.get(0)) // Image Y
    gpts.add(COSDouble(gcLl.y))
    gpts.add(COSDouble(gcLl.x))
    lpts.add(COSInteger.get(0)) // 0 - 1
    lpts.add(COSInteger.get(0)) // 0 - 1
    // Lower right
    bounds.add(COSInteger.get(1)) // Image X
    bounds.add(COSInteger.get(0)) // Image Y
    gpts.add(COSDouble(gcLr.y))
    gpts.add(COSDouble(gcLr.x))
    lpts.add(COSInteger.get(1)) // 0 - 1
    lpts.add(COSInteger.get(0)) // 0 - 1
    // Upper right
    bounds.add(COSInteger.get(1)) // Image X
    bounds.add(COSInteger.get(1)) // Image Y
    gpts.add(COSDouble(gcUr.y))
    gpts.add(COSDouble(gcUr.x))
    lpts.add(COSInteger.get(1)) // 0 - 1
    lpts.add(COSInteger.get(1)) // 0 - 1
    // Create measure dictionary
    val measureDict = COSDictionary()
    measureDict.setItem(COSName.getPDFName("Type"), COSName.getPDFName("Measure"))
    measureDict.setItem(COSName.getPDFName("Subtype"), COSName.getPDFName("GEO"))
    measureDict.setItem(COSName.getPDFName("GCS"), createWGS84GCSDictionary())
    measureDict.setItem(COSName.getPDFName("Bounds"), COSArray(bounds))
    measureDict.setItem(COSName.getPDFName("GPTS"), COSArray(gpts))
    measureDict.setItem(COSName.getPDFName("LPTS"), COSArray(lpts))
    return measureDict
}

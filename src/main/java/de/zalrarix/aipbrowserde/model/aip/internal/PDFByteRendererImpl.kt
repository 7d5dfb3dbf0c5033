/*
 * Converts PDF bytes to PNG bytes. The input is checked against PDF_HEADER and loaded with PDFBox.
 * A one-page document is rendered at twice its bounding-box size onto white, and any other page
 * count gives null.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

import java.awt.Color
import java.awt.Graphics2D
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import org.lighthousegames.logging.logging

private val log = logging()

class PDFByteRendererImpl : PDFByteRenderer {
    override fun pdfBytesToPNGBytes(pdfBytes: ByteArray): ByteArray? {
        log.debug { "Process ${pdfBytes.size} PDF bytes." }
        // Throws IllegalArgumentException unless the first five bytes match PDF_HEADER, so PDFBox
        // never loads such input.
        require(pdfBytes.size >= PDF_HEADER.size && pdfBytes[0] == PDF_HEADER[0] && pdfBytes[1] == PDF_HEADER[1] && pdfBytes[2] == PDF_HEADER[2] && pdfBytes[3] == PDF_HEADER[3] && pdfBytes[4] == PDF_HEADER[4]) { "Bytes don't seem to contain a valid PDF document." }
        // use closes the document after rendering, even if rendering throws.
        Loader.loadPDF(pdfBytes).use {
            return pdfDocToPNGBytes(it)
        }
    }

    private fun pdfDocToPNGBytes(document: PDDocument): ByteArray? {
        if (document.numberOfPages == 1) {
            val scale = 2.0f
            val page =
                document.getPage(0)
            val bBox =
                page.bBox
            // Example: a 595 by 842 box at scale 2 gives a 1190 by 1684 image; toInt drops
            // fractions.
            val width = (scale * bBox.width).toInt()
            val height = (scale * bBox.height).toInt()
            val pdfRenderer = PDFRenderer(document)
            val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
            val g2: Graphics2D = image.graphics as Graphics2D
            // clearRect paints the background colour, so unpainted page areas become white rather
            // than transparent.
            g2.background = Color.WHITE
            g2.clearRect(0, 0, width, height)
            pdfRenderer.renderPageToGraphics(0, g2, scale)
            val inMemoryOutputStream = ByteArrayOutputStream()
            ImageIO.write(image, "png", inMemoryOutputStream)
            return inMemoryOutputStream.toByteArray()
        } else {
            log.error { "Unexpected number of pages in PDF document." }
            return null
        }

    }
}

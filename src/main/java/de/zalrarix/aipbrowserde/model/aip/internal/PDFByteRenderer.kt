/*
 * Contract for rendering PDF bytes into PNG bytes, where null is a permitted result.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

interface PDFByteRenderer {
    fun pdfBytesToPNGBytes(pdfBytes: ByteArray): ByteArray?
}

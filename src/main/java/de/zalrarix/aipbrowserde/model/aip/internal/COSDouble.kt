/*
 * Wraps a Double as a PDFBox COSFloat by handing over its decimal string form.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

import org.apache.pdfbox.cos.COSFloat

internal class COSDouble(value: Double) : COSFloat(value.toString())

/*
 * Georeference kinds, each tied to the image format string of its output.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

enum class GeoRefType(val imageFormat: String) {
    VfrNav("jpg"),
    SimpleVfr("jpg"),
    EsriWf("png"),
    GeoTiff("tiff"),
    GeoPdf("pdf"),
    MpCoPilot("png"),
    JPEG("jpg"),
    PNG("png"),
    WEBP("webp")
}

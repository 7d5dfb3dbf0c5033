/*
 * Serializes features into a GeoJSON FeatureCollection, either returned as a string or written to
 * a file. The envelope, ids and properties are assembled by hand in a buffer, while each geometry
 * is rendered by the JTS GeoJsonWriter. Map properties are escaped through JSON primitives, but
 * String properties are inserted verbatim.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

import java.io.File
import java.io.PrintWriter
import kotlinx.serialization.json.JsonPrimitive
import org.locationtech.jts.io.geojson.GeoJsonWriter

class GeoJsonFeatureCollectionWriter {

    fun write(
        features: List<Feature>,
        geoJsonFile: File
    ) {
        // PrintWriter replaces any existing file content, and use closes it even when writing
        // fails.
        PrintWriter(geoJsonFile).use { pw -> pw.print(write(features)) }
    }

    fun write(
        features: List<Feature>,
    ): String {
        val sb: StringBuffer = StringBuffer()
        val writer = GeoJsonWriter()
        sb.append("{\"type\":\"FeatureCollection\",")
        sb.append("\"features\":[")
        // One-based counter, so a comma follows every feature except the last; with 3 features it
        // follows the 1st and 2nd only.
        var i = 1
        for (feature in features) {

            sb.append("{ \"type\":\"Feature\",")
            if (feature.id != null) {
                sb.append("\"id\": \"" + feature.id + "\",")
            }
            // A String must already be valid JSON because it is pasted in unchanged, and any other
            // type aborts the whole write.
            when (feature.properties) {
                null -> sb.append("\"properties\": null,")
                is String -> sb.append("\"properties\": " + feature.properties + ",")
                is Map<*, *> -> {
                    val properties = feature.properties
                    @Suppress("UNCHECKED_CAST")
                    appendProperties(properties as Map<String, String>, sb)
                    sb.append(",")
                }
                else -> throw IllegalArgumentException("Properties must be null, String or Map<String,String>.")
            }
            sb.append("\"geometry\":")
            sb.append(writer.write(feature.geometry))
            sb.append("}")

            if (i++ < features.size) sb.append(",")
        }
        sb.append("]}")
        return sb.toString()
    }

    private fun appendProperties(properties: Map<String, String>, sb: StringBuffer) {
        sb.append("\"properties\": {")
        var i = 1
        for (key in properties.keys) {
            // JsonPrimitive quotes and escapes both key and value, so special characters stay
            // valid JSON.
            sb.append(JsonPrimitive(key).toString() + ":" + JsonPrimitive(properties[key]).toString())
            if (i++ < properties.size) sb.append(",")
        }
        sb.append("}")
    }

}

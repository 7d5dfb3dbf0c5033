/*
 * Pairs a JTS geometry with an optional id and untyped properties.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

import org.locationtech.jts.geom.Geometry

class Feature(
    val geometry: Geometry,
    val id: String? = null,
    val properties: Any? = null
)

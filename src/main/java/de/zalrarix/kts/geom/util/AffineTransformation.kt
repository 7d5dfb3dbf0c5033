package de.zalrarix.kts.geom.util

/**
 * The 2D affine transformation of the viewport: JTS's own, under the name its callers use.
 */
typealias AffineTransformation = org.locationtech.jts.geom.util.AffineTransformation

package de.zalrarix.mpcore.gis

import de.zalrarix.mpcore.gis.geo.EllipsoidFactory
import de.zalrarix.mpcore.gis.proj.ProjectionFactory

/**
 * Entry point to the GIS functions: ellipsoids, projections and navigation in the plane.
 */
class GISContext private constructor() {
    val ellipsoidFactory = EllipsoidFactory()
    val projectionFactory = ProjectionFactory()
    val navigator = Navigator()

    companion object {
        private val instance by lazy { GISContext() }

        fun get(): GISContext = instance
    }
}

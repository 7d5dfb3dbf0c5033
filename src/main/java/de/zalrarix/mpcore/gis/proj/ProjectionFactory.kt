package de.zalrarix.mpcore.gis.proj

import de.zalrarix.mpcore.gis.geo.GeoBounds
import de.zalrarix.mpcore.gis.geo.GeoCoordinate

class ProjectionFactory {
    /** A local projection centred on [center]. */
    fun createLocalProjection(center: GeoCoordinate) = LocalProjection(center)

    /** A local projection centred on the middle of [bounds]. */
    fun createLocalProjection(bounds: GeoBounds) = LocalProjection(
        bounds.ellipsoid.createGeoCoordinate(
            bounds.westBoundLongitude + bounds.width / 2.0,
            bounds.southBoundLatitude + bounds.height / 2.0
        )
    )
}

/*
 * Turns AIP page geo-references and geographic shapes into JTS polygons and WGS84 bounds. A page's
 * reference points link raster pixels to longitude and latitude. They become an affine
 * raster-to-geo transform, which then maps crop corners to a bounding rectangle or an outline
 * polygon. Circles and route corridors are built in a local planar projection around their input
 * and then converted back to longitude and latitude. All functions share the module-level
 * ellipsoid, projection and geometry factories.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.model.aip.AIPPageGeoReference
import de.zalrarix.aipbrowserde.model.aip.GeoPoint
import de.zalrarix.aipbrowserde.model.aip.GeoRectangle
import de.zalrarix.mpcore.gis.GISContext
import de.zalrarix.mpcore.gis.geo.GeoBounds
import de.zalrarix.mpcore.gis.geo.GeoCoordinate
import de.zalrarix.mpcore.gis.proj.ProjectedCoordinate
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.GeometryFactory
import org.locationtech.jts.geom.Polygon
import org.locationtech.jts.geom.PrecisionModel
import org.locationtech.jts.geom.util.AffineTransformation

private val gis = GISContext.get()

private val ellFact = gis.ellipsoidFactory
private val prjFact = gis.projectionFactory

private val WGS84 = ellFact.createWGS84()

/**
 * Geometries in longitude/latitude are tagged SRID 4326, while projected planar geometries get
 * SRID 0.
 */
private val geoGf = GeometryFactory(PrecisionModel(), 4326)
private val prjGf = GeometryFactory(PrecisionModel(), 0)

fun createRcToGcTransform(refPointTuples: List<DoubleArray>): AffineTransformation {
    //
    // memo: (gx, gy, rx, ry)
    //
    if (refPointTuples.size == 2) {
        // Builds a transform from exactly two pixel/geo pairs. Any exception from the builder is
        // rethrown as IllegalArgumentException without the original cause.
        try {
            val gc0 = Coordinate(refPointTuples[0][0], refPointTuples[0][1])
            val rc0 = Coordinate(refPointTuples[0][2], refPointTuples[0][3])

            val gc1 = Coordinate(refPointTuples[1][0], refPointTuples[1][1])
            val rc1 = Coordinate(refPointTuples[1][2], refPointTuples[1][3])

            val transformBuilder = TranslateScaleTransformationBuilder(rc0, rc1, gc0, gc1)
            return transformBuilder.transformation
        }
        catch (e: Exception) {
            throw IllegalArgumentException("Failed to create the RC to GC transform.")
        }
    }
    else {
        throw IllegalArgumentException("The geo-info export only works with exactly two or three reference points.")
    }
}

fun createRcToGcTransform(geoRef: AIPPageGeoReference, isCropped: Boolean): AffineTransformation {
    val refPointTuples = ArrayList<DoubleArray>()
    for (r in geoRef.refPoints) {
        if (isCropped) {
            // Shifts pixel coordinates so the crop's upper-left pixel is the origin. For example,
            // x 500 with cropMinX 100 becomes 400.
            refPointTuples.add(doubleArrayOf(r.longitude, r.latitude, r.x - geoRef.info.cropMinX, r.y - geoRef.info.cropMinY))
        }
        else {
            refPointTuples.add(doubleArrayOf(r.longitude, r.latitude, r.x, r.y))
        }
    }

    return createRcToGcTransform(refPointTuples)
}

fun createGeoAreaBounds(ulRasterX: Double, ulRasterY: Double, rasterWidth: Double, rasterHeight: Double, rcToGc: AffineTransformation): GeoRectangle {
    val gcUl = Coordinate()
    // The upper-left pixel supplies west and north and the lower-right pixel supplies east and
    // south. This holds while raster y grows as latitude falls and the transform does not flip x.
    rcToGc.transform(Coordinate(ulRasterX, ulRasterY), gcUl)
    val gcLr = Coordinate()
    rcToGc.transform(Coordinate(ulRasterX + rasterWidth, ulRasterY + rasterHeight), gcLr)

    return GeoRectangle(gcUl.x, gcLr.y, gcLr.x, gcUl.y)
}

fun createGeoAreaBounds(geoRef: AIPPageGeoReference): GeoRectangle {
    // Starts at origin 0,0 with the crop's size because the transform is built from crop-relative
    // pixels.
    return createGeoAreaBounds(
        0.0,
        0.0,
        (geoRef.info.cropMaxX - geoRef.info.cropMinX).toDouble(),
        (geoRef.info.cropMaxY - geoRef.info.cropMinY).toDouble(),
        createRcToGcTransform(geoRef, true)
    )
}

fun GeoPoint.toGeoCoordinate(): GeoCoordinate {
    return WGS84.createGeoCoordinate(longitude, latitude)
}

fun Coordinate.toGeoPoint(): GeoPoint {
    return GeoPoint(x, y)
}

fun GeoCoordinate.toCoordinate(): Coordinate {
    return Coordinate(x, y)
}

fun ProjectedCoordinate.toCoordinate(): Coordinate {
    return Coordinate(x, y)
}

fun GeoRectangle.toGeoBounds(): GeoBounds {
    // createGeoBounds takes an origin plus extents, so west 8 and east 10 give a width of 2.
    return WGS84.createGeoBounds(west, south, east - west, north - south)
}

fun Geometry.toGeoBounds(): GeoBounds {
    // Reads envelope x as longitude and y as latitude, matching how geoGf geometries are built
    // here.
    return WGS84.createGeoBounds(envelopeInternal.minX, envelopeInternal.minY, envelopeInternal.width, envelopeInternal.height)
}

fun createGeoChartAreaBoundaryCropped(imageWidth: Double, imageHeight: Double, rcToGc: AffineTransformation): Polygon {
    val gcUl = Coordinate()
    rcToGc.transform(Coordinate(0.0, 0.0), gcUl)
    val gcLl = Coordinate()
    rcToGc.transform(Coordinate(0.0, imageHeight), gcLl)
    val gcLr = Coordinate()
    rcToGc.transform(Coordinate(imageWidth, imageHeight), gcLr)
    val gcUr = Coordinate()
    rcToGc.transform(Coordinate(imageWidth, 0.0), gcUr)

    // Repeating the first corner closes the ring, which JTS requires for a polygon shell.
    val coordinates = arrayOf(gcUl, gcLl, gcLr, gcUr, gcUl)
    return geoGf.createPolygon(coordinates)
}

fun createGeoChartAreaBoundary(geoRef: AIPPageGeoReference): Polygon {
    return createGeoChartAreaBoundaryCropped(
        (geoRef.info.cropMaxX - geoRef.info.cropMinX).toDouble(),
        (geoRef.info.cropMaxY - geoRef.info.cropMinY).toDouble(),
        createRcToGcTransform(geoRef, true)
    )
}

fun createGeoCirclePolygon(center: GeoCoordinate, radius: Double): Polygon {
    // The local projection is centred on the circle, so the radius is applied in planar units near
    // the centre.
    val localPrj = prjFact.createLocalProjection(center)
    val numPoints = 32
    val prjCenter = localPrj.toProjectedCoordinate(center)
    // With 32 points each step is 11.25 degrees of azimuth, and point 0 lies at azimuth 0.
    val deltaAzimuthDeg = 360.0 / numPoints

    val list = ArrayList<Coordinate>()
    for (i in 0 until numPoints) {
        val coordinate = localPrj.toGeoCoordinate(gis.navigator.pointAt(prjCenter, i * deltaAzimuthDeg, radius))
        list.add(coordinate.toCoordinate())
    }

    // Closes the ring by repeating the first point.
    list.add(list[0])

    return geoGf.createPolygon(list.toTypedArray())
}

fun createGeoCorridorPolygon(points: List<GeoCoordinate>, distance: Double): Polygon {
    val builder = ellFact.createGeoBoundsBuilder()
    points.forEach {
        builder.addCoordinate(it)
    }
    // The projection is centred on the bounds of all route points so the whole route lies in one
    // local planar frame.
    val localPrj = prjFact.createLocalProjection(builder.toGeoBounds())

    val list = ArrayList<Coordinate>()
    points.forEach {
        val coordinate = localPrj.toProjectedCoordinate(it)
        list.add(coordinate.toCoordinate())
    }

    // JTS rejects a line string with exactly one point, so a single-point route fails here.
    val prjRoute = prjGf.createLineString(list.toTypedArray())
    val prjRouteBuffer = prjRoute.buffer(distance)

    // Only a single buffer polygon without holes is accepted. A looping route that encloses a
    // hole, or a buffer that is not one polygon, ends in the exception below.
    if (prjRouteBuffer is Polygon && prjRouteBuffer.numInteriorRing == 0 && prjRouteBuffer.exteriorRing.isValid()) {
        val prjExtRingCoords = prjRouteBuffer.exteriorRing.coordinates

        val geoExtRingCoords = ArrayList<Coordinate>()
        prjExtRingCoords.forEach {
            // The buffer ring is already closed, so converting each vertex back keeps the closure.
            val coordinate = localPrj.toGeoCoordinate(it.x, it.y)
            geoExtRingCoords.add(coordinate.toCoordinate())
        }

        return geoGf.createPolygon(geoExtRingCoords.toTypedArray())
    }

    throw IllegalArgumentException("Cannot compute route buffer.")
}

fun createGeoRectanglePolygon(geoBounds: GeoBounds): Polygon {
    // Corners follow the same order as the chart boundary: upper-left, lower-left, lower-right,
    // upper-right.
    val gcUl = Coordinate(geoBounds.westBoundLongitude, geoBounds.northBoundLatitude)
    val gcLl = Coordinate(geoBounds.westBoundLongitude, geoBounds.southBoundLatitude)
    val gcLr = Coordinate(geoBounds.eastBoundLongitude, geoBounds.southBoundLatitude)
    val gcUr = Coordinate(geoBounds.eastBoundLongitude, geoBounds.northBoundLatitude)

    val coordinates = arrayOf(gcUl, gcLl, gcLr, gcUr, gcUl)
    return geoGf.createPolygon(coordinates)
}

/*
 * Provides the steps shared by Trip-Kit exporters: choosing an export directory, clearing an old
 * export before writing, picking the page references a Trip-Kit should contain, and building chart
 * metadata. Page selection first turns the configured covered area into one merged JTS geometry.
 * It then fetches page geo references through the interaction model using that geometry's bounds,
 * and keeps the aerodromes whose chart area intersects the geometry. All messages and every
 * reference or title lookup go through the interaction model.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.AIPReference
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessageType
import de.zalrarix.aipbrowserde.model.aip.AIPPageGeoReference
import de.zalrarix.aipbrowserde.model.aip.ChartMetadata
import de.zalrarix.aipbrowserde.model.aip.GeoArea
import de.zalrarix.aipbrowserde.model.aip.GeoCircle
import de.zalrarix.aipbrowserde.model.aip.GeoCorners
import de.zalrarix.aipbrowserde.model.aip.GeoCorridor
import de.zalrarix.aipbrowserde.model.aip.GeoRectangle
import de.zalrarix.aipbrowserde.model.aip.TripKitConfig
import de.zalrarix.core.files.deleteContentRecursively

import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath

import org.lighthousegames.logging.logging
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.GeometryFactory
import org.locationtech.jts.geom.Polygon
import org.locationtech.jts.geom.PrecisionModel

/**
 * Base class of the Trip-Kit exporters.
 */
internal abstract class AIPTripKitExporter(
    protected val aipTripKitInteractionModel: AIPTripKitInteractionModel,
    protected val defaultExportDir: Path,
    protected val fileSystem: FileSystem
) {
    protected val log = logging()

    /**
     * Returns export directory path from the specified values.
     */
    protected fun getExportDirPath(configuredExportDir: String?): Path {
        // A configured path that passes configuredExportDirPath is used. If no directory is
        // configured (null), the default is used without any message. Any other string, such as
        // the relative "exports", also falls back to the default, but an ERROR message is posted
        // first.
        return (configuredExportDirPath(configuredExportDir) ?: when (configuredExportDir) {
            null -> defaultExportDir
            else -> {
                val message = ("The specified export directory '$configuredExportDir' is not valid. "
                        + "Using default export directory.")
                aipTripKitInteractionModel.addMessage(AIPModelMessageType.ERROR, "Trip-Kit export", message)
                defaultExportDir
            }
        })
    }

    /**
     * Returns export directory path from the specified value or `null`, if the value is not valid.
     */
    protected fun configuredExportDirPath(configuredExportDir: String?): Path? {
        // A value is kept only if it is absolute and already exists as a directory; metadataOrNull
        // yields null for a missing path, so that case also ends in null.
        return configuredExportDir?.toPath()?.takeIf {
            it.isAbsolute && fileSystem.metadataOrNull(it)?.isDirectory == true
        }
    }

    /**
     * Cleans the specified container path depending on the specified TripKit config and names of
     * pages and charts directories.
     */
    protected fun cleanContainerPath(containerPath: Path, tripKitConfig: TripKitConfig,
                                     pagesDirName: String, chartsDirName: String) {
        val normalizedContainerPath = containerPath.normalized()
        // Nothing is done when the container is missing or is a plain file.
        if (fileSystem.exists(normalizedContainerPath) && fileSystem.metadata(
                normalizedContainerPath).isDirectory) {
            val pagesDirPath = normalizedContainerPath.resolve(pagesDirName).normalized()
            val chartsDirPath = normalizedContainerPath.resolve(chartsDirName).normalized()
            // Every direct child is removed. The pages or charts directory goes to
            // deleteContentRecursively instead, but only when the config defines that section; if
            // the section is null, that directory is deleted like any other entry.
            fileSystem.list(normalizedContainerPath).forEach { path ->
                when {
                    tripKitConfig.pages != null && path == pagesDirPath ->
                        fileSystem.deleteContentRecursively(path)

                    tripKitConfig.charts != null && path == chartsDirPath ->
                        fileSystem.deleteContentRecursively(path)

                    else -> fileSystem.deleteRecursively(path)
                }
            }
        }
    }

    /**
     * Returns internal physical references to use for PDF export from covered area and
     * additional references specified in the specified Trip-Kit config.
     */
    protected fun getAllPageReferences(tripKitConfig: TripKitConfig): List<AIPReference> {
        // Collects aerodrome references first, then the references for the extra titles; with no
        // pages section the result stays empty.
        val allReferences = mutableListOf<AIPReference>()
        tripKitConfig.pages?.let { tripKitPages ->
            val boundary = tripKitPages.coveredArea?.let { coveredArea ->
                coveredAreaBoundary(coveredArea)
            }

            // geoReferences is non-null only when boundary is, which is what makes boundary!!
            // below hold; with no covered area, only title references are collected.
            val geoReferences = boundary?.let {
                val bounds = it.toGeoBounds()
                aipTripKitInteractionModel.pageGeoReferences(bounds)
            }

            val allAerodromes = mutableSetOf<AIPReference>()
            geoReferences?.forEach { geoRef ->
                val geoInfo = geoRef.info
                // first() throws if the page's permanent ID has no parent reference, so every
                // geo-referenced page needs at least one.
                val pageReference = aipTripKitInteractionModel.getReferencesForChildId(
                    geoInfo.permPageId).first()
                val aerodromeReference =
                    aipTripKitInteractionModel.getAerodromeReferenceFor(pageReference)
                // Pages that belong to no aerodrome are skipped.
                if (aerodromeReference != null) {
                    // Each aerodrome is considered only once, at its first geo reference in list
                    // order, and the chart area of that reference alone decides whether the
                    // aerodrome is added.
                    if (!allAerodromes.contains(aerodromeReference)) {
                        allAerodromes.add(aerodromeReference)
                        val geoChartAreaBoundary = createGeoChartAreaBoundary(geoRef)
                        if (boundary!!.intersects(geoChartAreaBoundary)) {
                            allReferences.add(aerodromeReference)
                        }
                    }
                }
            }

            // any additional references
            tripKitPages.references?.let { references ->
                allReferences.addAll(aipTripKitInteractionModel.getReferencesForTitles(references))
            }
        }
        // Returns a read-only copy; an aerodrome found by area and again by title appears twice,
        // since nothing removes duplicates.
        return allReferences.toList()
    }

    /**
     * Returns a JTS [Geometry] which represents the covered area.
     *
     * This [Geometry] is merged as union geometry in order to get an area
     * which does not have overlapping areas although the input `coveredArea`
     * might have overlapping areas.
     */
    protected fun coveredAreaBoundary(coveredArea: List<GeoArea>): Geometry {
        val geoAreas = mutableListOf<Polygon>()
        // Circles, rectangles and corridors each become one polygon; an area of any other kind
        // adds nothing.
        coveredArea.forEach { area ->
            when (area) {
                is GeoCircle -> {
                    val coordinate = area.center.toGeoCoordinate()
                    geoAreas.add(createGeoCirclePolygon(coordinate, area.radius))
                }

                is GeoRectangle -> {
                    val bounds = area.toGeoBounds()
                    geoAreas.add(createGeoRectanglePolygon(bounds))
                }

                is GeoCorridor -> {
                    val points = area.points.map { it.toGeoCoordinate() }
                    geoAreas.add(createGeoCorridorPolygon(points, area.distance))
                }
            }
        }
        // SRID 4326 tags the geometry as WGS 84 longitude/latitude, using the default floating
        // precision model.
        val geoGf = GeometryFactory(PrecisionModel(), 4326)

        // The union dissolves overlaps, so two overlapping circles yield one outline, which the
        // caller then uses for its bounds and intersection tests.
        return geoGf.createGeometryCollection(geoAreas.toTypedArray()).union()
    }

    /**
     * Matching is exact and case-sensitive: "jpg" and "jpeg" give JPEG, a null format defaults to
     * WEBP, and "PNG" or any unlisted value throws IllegalArgumentException.
     */
    protected fun toGeoRefType(imageFormat: String?): GeoRefType = when (imageFormat) {
        "pdf" -> GeoRefType.GeoPdf
        "gref" -> GeoRefType.MpCoPilot
        "tiff" -> GeoRefType.GeoTiff
        "png" -> GeoRefType.PNG
        "jpg", "jpeg" -> GeoRefType.JPEG
        "webp", null -> GeoRefType.WEBP
        else -> throw IllegalArgumentException("Illegal image format '$imageFormat'.")
    }

    /**
     * Returns metadata properties of a GeoPDF chart.
     */
    protected fun geoChartAreaProperties(geoRef: AIPPageGeoReference): Map<String,String> = mutableMapOf(
        "name" to geoRef.name,
        "effectiveIsoDate" to geoRef.info.effectiveIsoDate,
        "modifIsoDate" to geoRef.info.modifIsoDate,
        "invScale" to geoRef.info.invScale.toString()
    ).toMap()

    /**
     * Builds the entry for one exported chart image. For example, baseName "chart1" with format
     * "png" gives the path "charts/chart1-geo.png". The checksum must not be null, or !! throws.
     * The four corners are the first four points of the boundary's exterior ring, in ring order.
     */
    protected fun chartMetadata(baseName: String, imageFormat: String,
                                croppedImageChecksumHexValue: String?,
                                geoRef: AIPPageGeoReference, geoChartAreaBoundary: Polygon): ChartMetadata {
        val info = geoRef.info
        return ChartMetadata(
            name = geoRef.name,
            filePath = "charts/$baseName-geo.$imageFormat",
            effectiveIsoDate = info.effectiveIsoDate,
            modifIsoDate = info.modifIsoDate,
            checksumAlgorithm = info.checksumAlgorithm,
            checksumHexValue = croppedImageChecksumHexValue!!,
            invScale = info.invScale,
            geoCorners = GeoCorners(
                geoChartAreaBoundary.exteriorRing.coordinates[0].toGeoPoint(),
                geoChartAreaBoundary.exteriorRing.coordinates[1].toGeoPoint(),
                geoChartAreaBoundary.exteriorRing.coordinates[2].toGeoPoint(),
                geoChartAreaBoundary.exteriorRing.coordinates[3].toGeoPoint()
            )
        )
    }
}

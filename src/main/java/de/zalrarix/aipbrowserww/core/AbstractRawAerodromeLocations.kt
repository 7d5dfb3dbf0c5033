/*
 * Turns the list from getAerodromes into a GeoJSON feature collection of points. Each aerodrome
 * becomes one point feature that carries its name and ICAO code as properties. The whole
 * collection is written as one UTF-8 string to the given path. Subclasses supply the parsed list.
 */
package de.zalrarix.aipbrowserww.core

import de.zalrarix.aipbrowserde.model.aip.internal.Feature
import de.zalrarix.aipbrowserde.model.aip.internal.GeoJsonFeatureCollectionWriter
import okio.FileSystem
import okio.Path
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.GeometryFactory
import org.locationtech.jts.geom.PrecisionModel

abstract class AbstractRawAerodromeLocations(
    csvLocationsFilePath: Path,
    private val fileSystem: FileSystem
):RawAerodromeLocations {

    override fun exportAsGeoJson(geoJsonFilePath: Path) {
        fileSystem.write(geoJsonFilePath) {
            // SRID 4326 = WGS 84
            val gf = GeometryFactory(PrecisionModel(), 4326)
            val chartsAreaFeatures = mutableListOf<Feature>()
            getAerodromes().forEach{ aerodrome ->
                val point = gf.createPoint(Coordinate(aerodrome.longitude, aerodrome.latitude))
                chartsAreaFeatures.add(
                    Feature(
                        point, aerodrome.icaoCode, geoChartAreaProperties(aerodrome)
                    )
                )
            }
            writeUtf8(GeoJsonFeatureCollectionWriter().write(chartsAreaFeatures))
        }
    }

    private fun geoChartAreaProperties(aerodrome: RawAerodromeLocation): Map<String, String> = mutableMapOf(
        "name" to aerodrome.name,
        "icaoCode" to aerodrome.icaoCode
    ).toMap()
}

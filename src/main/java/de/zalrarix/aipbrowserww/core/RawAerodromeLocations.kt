/*
 * Contract: provide parsed aerodromes and write them out as GeoJSON.
 */
package de.zalrarix.aipbrowserww.core

import okio.Path

interface RawAerodromeLocations {

    fun getAerodromes(): List<RawAerodromeLocation>

    fun exportAsGeoJson(geoJsonFilePath: Path)
}

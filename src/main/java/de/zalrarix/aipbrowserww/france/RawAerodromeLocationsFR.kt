/*
 * Loads French aerodrome positions from a semicolon-separated file when the object is constructed,
 * and serves them through getAerodromes; GeoJSON export is inherited. The init block reads the
 * file line by line and skips the first line as a header. Each later row of name, ICAO code,
 * latitude and longitude becomes a RawAerodromeLocation through the two DMS parsers. Any bad row
 * aborts construction with an exception, so an instance exists only with a fully parsed list.
 */
package de.zalrarix.aipbrowserww.france

import de.zalrarix.aipbrowserww.core.AbstractRawAerodromeLocations
import de.zalrarix.aipbrowserww.core.RawAerodromeLocation
import okio.FileSystem
import okio.Path

class RawAerodromeLocationsFR(
    csvLocationsFilePath: Path,
    fileSystem: FileSystem
): AbstractRawAerodromeLocations(csvLocationsFilePath, fileSystem) {

    private val aerodromes: List<RawAerodromeLocation>

    init {
            if (fileSystem.exists(csvLocationsFilePath)) {
                val resultList = mutableListOf<RawAerodromeLocation>()
                var first = true
                var lineNumber = 0
                fileSystem.read(csvLocationsFilePath) {
                    while (true) {
                        // Counted before the null check, so lineNumber is the 1-based number of
                        // the line being parsed.
                        lineNumber++
                        val s = readUtf8Line() ?: break
                        val tokens = s.split(";")
                        // The first line is treated as a header and dropped whatever it contains,
                        // without checking its token count.
                        if (first)
                            first = false
                        else if (tokens.size == 4) {
                            try {
                                resultList.add(RawAerodromeLocation(
                                    name = tokens[0],
                                    icaoCode = tokens[1],
                                    longitude = readDMSLongitude(tokens[3]),
                                    latitude = readDMSLatitude(tokens[2])
                                ))
                            } catch (e: Exception) {
                                // Parser failures, such as a failed require or a non-numeric
                                // field, are rethrown with the line number prepended to their
                                // message.
                                throw Exception("Line $lineNumber: Could not parse line: ${e.message}")
                            }
                        } else
                            throw Exception("Wrong number of tokens. Was ${tokens.size} but should be 4.")
                    }
                }
                // An existing file that holds only the header yields an empty list.
                aerodromes = resultList.toList()
            } else
                throw Exception("No aerodrome locations found.")
    }

    override fun getAerodromes(): List<RawAerodromeLocation> = aerodromes

    /**
     * Read a DMS latitude in format 'DD MM SS N/S'.
     */
    private fun readDMSLatitude(dmsString: String): Double {
        require(dmsString.length == 10) {"Wrong string length"}
        require(dmsString[2] == ' ' && dmsString[5] == ' ' && dmsString[8] == ' ') {"Wrong spaces"}
        require(dmsString[9] == 'N' || dmsString[9] == 'S') {"Wrong hemisphere '${dmsString[9]}'"}
        val deg = dmsString.substring(0,2).toInt()
        val min = dmsString.substring(3,5).toInt()
        val sec = dmsString.substring(6,8).toInt()
        require(deg in 0..90)
        require(min in 0..59)
        require(sec in 0..59)
        val positive = dmsString[9] == 'N'
        // Example: '48 51 24 N' gives (172800 + 3060 + 24) / 3600 ≈ 48.8567.
        val latitude = (deg*60*60 + min*60 + sec).toDouble()/3600.0
        // Catches 90 degrees with nonzero minutes or seconds, such as '90 30 00 N', which passes
        // the field checks above.
        require(latitude in 0.0..90.0)
        return if (positive) latitude else -latitude
    }

    /**
     * Read a DMS longitude in format 'DDD MM SS W/E'.
     */
    private fun readDMSLongitude(dmsString: String): Double {
        require(dmsString.length == 11) {"Wrong string length"}
        require(dmsString[3] == ' ' && dmsString[6] == ' ' && dmsString[9] == ' ') {"Wrong spaces"}
        require(dmsString[10] == 'E' || dmsString[10] == 'W') {"Wrong hemisphere '${dmsString[10]}'"}
        val deg = dmsString.substring(0,3).toInt()
        val min = dmsString.substring(4,6).toInt()
        val sec = dmsString.substring(7,9).toInt()
        require(deg in 0..180)
        require(min in 0..59)
        require(sec in 0..59)
        val positive = dmsString[10] == 'E'
        // Example: '002 21 08 E' gives 8468 / 3600 ≈ 2.3522; a 'W' suffix makes the result
        // negative.
        val longitude = (deg*60*60 + min*60 + sec).toDouble()/3600.0
        require(longitude in 0.0..180.0)
        return if (positive) longitude else -longitude
    }
}

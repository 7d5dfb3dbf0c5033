/*
 * Loads aerodrome positions from a semicolon-separated UTF-8 file once, during construction, and
 * keeps them as a read-only list returned by getAerodromes. After a header line, each line must
 * hold ICAO code, name, latitude and longitude. Coordinates are a hemisphere letter, whole degrees
 * and decimal minutes. A missing file or any malformed line makes the constructor throw, so no
 * partly filled instance is created.
 */
package de.zalrarix.aipbrowserww.germany

import de.zalrarix.aipbrowserww.core.AbstractRawAerodromeLocations
import de.zalrarix.aipbrowserww.core.RawAerodromeLocation
import okio.FileSystem
import okio.Path

class RawAerodromeLocationsDE(csvLocationsFilePath: Path, fileSystem: FileSystem)
    : AbstractRawAerodromeLocations(csvLocationsFilePath, fileSystem) {

    private val aerodromes: List<RawAerodromeLocation>

    init {
        if (fileSystem.exists(csvLocationsFilePath)) {
            val resultList = mutableListOf<RawAerodromeLocation>()

            var firstLine = true
            // Counts every line read, header included, so error messages carry 1-based file line
            // numbers.
            var lineNumber = 0

            fileSystem.read(csvLocationsFilePath) {
                // Runs until readUtf8Line returns null at end of file; that null is skipped by the
                // let.
                do {
                    val line = readUtf8Line()?.also { lineNumber++ }
                    line?.let {
                        val tokens = line.split(";")
                        // The first line is the CSV header.
                        if (firstLine) {
                            firstLine = false
                        } else if (tokens.size == 4) {
                            try {
                                resultList += RawAerodromeLocation(
                                    icaoCode = tokens[0],
                                    name = tokens[1],
                                    longitude = readDMSLongitude(tokens[3]),
                                    latitude = readDMSLatitude(tokens[2])
                                )
                            } catch (e: Exception) {
                                // Adds the line number to failures from the require checks or
                                // number parsing; the token-count error below lies outside this
                                // try and is not wrapped.
                                throw Exception("Line $lineNumber: Could not parse line: ${e.message}")
                            }
                        } else {
                            throw Exception("Line $lineNumber: Wrong number of tokens. Was ${tokens.size} but should be 4.")
                        }
                    }
                } while (line != null)
            }

            aerodromes = resultList.toList()
        } else {
            throw Exception("No aerodrome locations found.")
        }

    }

    override fun getAerodromes(): List<RawAerodromeLocation> = aerodromes

    /**
     * Expects exactly "H DD MM.MM", e.g. "N 52 30.50" gives 52 + 30.5/60 = 52.5083, while "S"
     * negates the result.
     */
    private fun readDMSLatitude(dmsString: String): Double {
        require(dmsString.length == 10) { "Wrong string length" }
        require(dmsString[1] == ' '
                && dmsString[4] == ' '
                && dmsString[7] == '.') { "Wrong spaces or decimal dot" }
        require(dmsString[0] == 'N' || dmsString[0] == 'S') {
            "Wrong hemisphere '${dmsString[0]}'"
        }

        val degrees = dmsString.substring(2, 4).toInt()
        val minutes = dmsString.substring(5, 10).toDouble()

        require(degrees in 0..90)
        require(minutes >= 0.0 && minutes < 60.0)

        val north = dmsString[0] == 'N'
        val latitude = degrees + (minutes / 60.0)
        // Rejects values past the pole, e.g. "N 90 00.01".
        require(latitude >= 0.0  &&  latitude <= 90.0)

        return if (north) latitude else -latitude
    }

    /**
     * Same scheme with three degree digits, e.g. "W 013 24.00" gives -(13 + 24/60) = -13.4.
     */
    private fun readDMSLongitude(dmsString: String): Double {
        require(dmsString.length == 11) { "Wrong string length" }
        require(dmsString[1] == ' '
                && dmsString[5] == ' '
                && dmsString[8] == '.') { "Wrong spaces or decimal dot" }
        require(dmsString[0] == 'E' || dmsString[0] == 'W') {
            "Wrong hemisphere '${dmsString[0]}'"
        }

        val degrees = dmsString.substring(2, 5).toInt()
        val minutes = dmsString.substring(6, 11).toDouble()

        require(degrees in 0..180)
        require(minutes >= 0.0 && minutes < 60.0)

        val east = dmsString[0] == 'E'
        val longitude = degrees + (minutes / 60.0)
        require(longitude >= 0.0  &&  longitude <= 180.0)

        return if (east) longitude else -longitude
    }

}

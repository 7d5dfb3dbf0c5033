/*
 * Derives file-system-safe names and ICAO components from aerodrome folder and page names. Folders
 * carry the code at the end and pages carry it at the start. Both parsers accept the "Locktow"
 * name as a special case with an artificial code, and both throw IllegalArgumentException for
 * names that do not fit.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

import org.lighthousegames.logging.logging

private val log = logging()

/**
 * Truncation happens before replacement, and every replacement swaps one character for one, so the
 * result never exceeds maxLength; for example, "a/b:c" becomes "a_b_c".
 */
fun sanitizeAsFilename(filename: String, maxLength: Int = 40): String =
    filename
        .take(maxLength)
        .replace("/", "_")
        .replace("\\", "_")
        .replace(":", "_")
        .replace("*", "_")
        .replace("\"", "_")
        .replace("?", "_")

fun getAerodromeFolderICAOExtracts(folderName: String): ICAOExtracts {

    // Special cases
    if (folderName == "Locktow") {
        log.info { "Artificial ICAO extracts generated for aerodrome folder '$folderName'." }
        return ICAOExtracts(
            icaoBaseName = folderName,
            icaoCountry = artificialICAOCodeLocktow.take(2),
            icaoCode = artificialICAOCodeLocktow,
            isArtificial = true,
        )
    }

    // Folder names end with a space followed by a four-letter upper-case ICAO code.
    val isValidFolderName = folderName.length >= 5
            && folderName[folderName.length - 5] == ' '
    // For example, "Foo ABCD" yields base name "Foo", country "AB" and code "ABCD"; " ABCD" on its
    // own is accepted and gives an empty base name.
    if (isValidFolderName) {
        val icaoCode = folderName.takeLast(4)

        // Digits and lower-case letters fail isUpperCase, so a code like "AB1D" is rejected here.
        if (!icaoCode[0].isUpperCase() || !icaoCode[1].isUpperCase() || !icaoCode[2].isUpperCase() || !icaoCode[3].isUpperCase()) {
            throw IllegalArgumentException("Code '$icaoCode' from folder name '$folderName' does not seem to be valid.")
        } else {
            return ICAOExtracts(
                icaoBaseName = folderName.dropLast(5),
                icaoCountry = icaoCode.take(2),
                icaoCode = icaoCode
            )
        }
    } else {
        throw IllegalArgumentException("Cannot get ICAO extracts from folder name '$folderName'.")
    }
}

fun getAerodromePageICAOExtracts(pageName: String): ICAOExtracts {

    // Special cases
    if (pageName.startsWith("Locktow")) {
        log.info { "Artificial ICAO extracts generated for aerodrome page '$pageName'." }
        return ICAOExtracts(
            icaoBaseName = pageName,
            icaoCountry = artificialICAOCodeLocktow.take(2),
            icaoCode = artificialICAOCodeLocktow,
            isArtificial = true,
        )
    }

    // Page names start with a four-letter upper-case ICAO code followed by a space or '-'.
    val isValidPageName = pageName.length >= 5
            && (pageName[4] == ' ' || pageName[4] == '-')
    // For example, "ABCD-Chart" yields code "ABCD" and base name "Chart"; the separator is dropped
    // along with the code.
    if (isValidPageName) {
        val icaoCode = pageName.take(4)

        if (!icaoCode[0].isUpperCase() || !icaoCode[1].isUpperCase() || !icaoCode[2].isUpperCase() || !icaoCode[3].isUpperCase()) {
            throw IllegalArgumentException("Code '$icaoCode' from page name '$pageName' does not seem to be valid.")
        } else {
            return ICAOExtracts(
                icaoBaseName = pageName.drop(5),
                icaoCountry = icaoCode.take(2),
                icaoCode = icaoCode
            )
        }
    } else {
        throw IllegalArgumentException("Cannot get ICAO extracts from page name '$pageName'.")
    }
}

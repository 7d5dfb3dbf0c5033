/*
 * Defines the scraper contract for AIP pages, along with helpers shared around it. These helpers
 * are the VFR and IFR URL roots, conversions between perm IDs and page links, an HTTP client setup
 * and parsing of AIP dates. A perm ID is the type prefix followed by the page file name, so
 * resolveAbsolutePermaLink and idFromPermaLink reverse each other for pages under the pages
 * folder. The site root comes from a system property that is read when these top-level values are
 * first initialised.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.model.aip.AIPMultiLangString
import de.zalrarix.system.getEngineFactory

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestRetry
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.compression.ContentEncoding

import kotlinx.datetime.LocalDate

import org.lighthousegames.logging.KmLog
import org.lighthousegames.logging.logging

private val log: KmLog = logging()

/**
 * Every resolver except resolvePageHighResImage is declared non-null, so failure cannot be
 * signalled by returning null.
 */
interface HTMLScraper {

    fun resolveCurrentLink(): String

    fun resolveAIPType(): AIPType

    fun resolveEffectiveIsoDate(): String

    fun resolveAbsolutePermaLink(): String

    fun resolvePermId(): String

    fun resolveFolderTitle(): AIPMultiLangString

    // folder only!

    fun resolveFolderChildInfos(): List<FolderChildInfo>

    // page only!

    fun resolvePageHeadline(): String

    fun resolvePageModifIsoDate(): String

    fun resolvePageHighResImage(): ByteArray?

}

// Address of the AIP web site; -Daipde.siteBaseUrl points it elsewhere.
val baseURL: String = System.getProperty("aipde.siteBaseUrl", "https://aip.dfs.de")
/**
 * The URLs below are derived from baseURL at initialisation, so setting the property afterwards
 * has no effect.
 */
val vfrRootURL = baseURL + "/BasicVFR"
val ifrRootURL = baseURL + "/BasicIFR"
val vfrEntryURL = "$vfrRootURL/pages/C00001.html"
val ifrEntryURL = "$ifrRootURL/pages/C00001.html"

val PNG_BASE64_HEADER = "data:image/png;base64,"

/**
 * Hex-String: 255044462D
 *
 * is interpreted in ISO_8859-1 as '%PDF-'
 */
val PDF_HEADER = byteArrayOf(0x25.toByte(), 0x50.toByte(), 0x44.toByte(), 0x46.toByte(), 0x2D.toByte())

fun aipTypeOfWebLink(webLink: String): AIPType {
    // Matching ignores case and tests VFR first, so a link containing both markers counts as VFR.
    return if (webLink.contains("BasicVFR", ignoreCase = true)) {
        return AIPType.VFR
    } else if (webLink.contains("BasicIFR", ignoreCase = true)) {
        return AIPType.IFR
    } else {
        throw Exception("Could not resolve AIP type for: '$webLink'")
    }
}

fun aipTypeOfPermId(permId: String): AIPType {
    try {
        // Only the first character decides the type. An empty or unknown permId takes the error
        // branch, and the catch then rewraps that error with the permId in the message.
        return when (permId.take(1)) {
            "V" -> AIPType.VFR
            "I" -> AIPType.IFR
            else -> throw IllegalArgumentException("Not a valid permId: '$permId'")
        }
    } catch (e: Exception) {
        throw Exception("Could not resolve AIP type of: '$permId'", e)
    }
}

fun resolveAbsolutePermaLink(permId: String): String {
    try {
        return when (permId.take(1)) {
            "V" -> {
                // For example, "VC00001" gives the code "C00001" and the link
                // vfrRootURL/pages/C00001.html.
                val code = permId.substring(1)
                "$vfrRootURL/pages/$code.html"
            }

            "I" -> {
                val code = permId.substring(1)
                "$ifrRootURL/pages/$code.html"
            }

            else -> throw IllegalArgumentException("Not a valid permId: '$permId'")
        }
    } catch (e: Exception) {
        throw Exception("Could not resolve absolute perma-link for: '$permId'", e)
    }
}

fun idFromPermaLink(permaLink: String): String {
    val aipType = aipTypeOfWebLink(permaLink)
    // Keeps the file name without its extension, so .../pages/C00001.html gives C00001, which
    // becomes VC00001 with the VFR prefix.
    val name = permaLink.substringAfterLast('/').substringBeforeLast('.')
    return idFromPermaLinkName(aipType, name)
}

private fun idFromPermaLinkName(aipType: AIPType, permaLinkName: String): String {
    return aipType.prefix + permaLinkName
}

fun createHTMLScraperHTTPClient(): HttpClient {
    return HttpClient(getEngineFactory()) {
        install(HttpTimeout) {
            // A whole request may take up to 30 seconds, and connecting up to 5 seconds.
            requestTimeoutMillis = 30_000
            connectTimeoutMillis = 5_000
        }
        install(HttpRequestRetry) {
            // Server error responses are retried up to five times, with a fixed delay between
            // attempts.
            retryOnServerErrors(maxRetries = 5)
            constantDelay()
        }
        install(ContentEncoding) {
            // Deflate gets the higher quality value in Accept-Encoding, so servers are asked to
            // prefer it over gzip.
            deflate(1.0F)
            gzip(0.9F)
        }
        followRedirects = true
    }
}

/**
 * Keys are upper-case three-letter abbreviations, so a lower-case month in the input finds no
 * entry.
 */
private val months = mapOf(
        "JAN" to 1,
        "FEB" to 2,
        "MAR" to 3,
        "APR" to 4,
        "MAY" to 5,
        "JUN" to 6,
        "JUL" to 7,
        "AUG" to 8,
        "SEP" to 9,
        "OCT" to 10,
        "NOV" to 11,
        "DEC" to 12,
)

/**
 * Expects the day, the month abbreviation and the year separated by single spaces. Fewer parts or
 * non-numeric numbers throw, as does an unknown month through the not-null assertion. LocalDate
 * also rejects impossible days.
 */
fun aipDateToIsoDate(aipDateString: String): LocalDate {
    val arr = aipDateString.split(" ")
    val year = arr[2].toInt()
    val monthNumber = months[arr[1]]!!
    val dayOfMonth = arr[0].toInt()
    return LocalDate(year, monthNumber, dayOfMonth)
}

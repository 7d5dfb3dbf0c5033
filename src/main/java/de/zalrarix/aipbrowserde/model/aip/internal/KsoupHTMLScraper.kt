/*
 * Scrapes an AIP web page, loaded from a file or over HTTP(S), into titles, dates, permanent
 * links, folder entries and images. The constructor fetches the page, follows one blank-body
 * meta-refresh redirect, and caches the body, header, AIP type and relative permalink, so a
 * malformed page fails at construction. Resolve methods read fixed child positions under header
 * and main, or quoted values from head scripts, and page images need a second request to a print
 * URL.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

import com.fleeksoft.ksoup.Ksoup
import com.fleeksoft.ksoup.nodes.Document

import de.zalrarix.aipbrowserde.model.aip.AIPMultiLangString
import de.zalrarix.core.net.URI

import io.ktor.client.HttpClient

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

import org.lighthousegames.logging.logging

internal class KsoupHTMLScraper(private val httpClient: HttpClient, uri: String, maxBodySize: Int = 0) : HTMLScraper {
    private val log = logging()

    private val pdfByteRenderer: PDFByteRenderer = PDFByteRendererImpl()

    /**
     * Initializers run in declaration order, so doc must stay first: header, aipType and
     * relativePermaLink all read it.
     */
    private val doc = followRedirect(getDoc(uri, maxBodySize = maxBodySize), maxBodySize = maxBodySize)

    private val body = doc.select("body")

    /**
     * Every header lookup below starts here; a page without a header element throws a
     * NullPointerException during construction.
     */
    private val header = body.select("header").first()!!

    private val aipType = resolveAIPType()

    private val relativePermaLink = resolveRelativePermaLink()

    override fun resolveAIPType(): AIPType {
        val currentLink: String = doc.location()!!
        return aipTypeOfWebLink(currentLink)
    }

    /**
     * The date is the own text of the second child under the header's first grandchild; a changed
     * layout becomes an index error wrapped with the page location.
     */
    override fun resolveEffectiveIsoDate(): String = try {
        aipDateToIsoDate(
            header.children()[0].children()[0].children()[1].ownText()
        ).toString()
    } catch (e: Exception) {
        throw Exception("Could not resolve effective ISO date for: ${doc.location()}", e)
    }

    /**
     * Takes the first head script mentioning propertyKey, splits it at semicolons, and returns the
     * text between the first and last double quote of the first statement naming the key, so var
     * myPermalink = "a/b.html" yields a/b.html. A missing script or statement makes first() throw,
     * rethrown with the location.
     */
    private fun resolvePropertyValueFromScripts(propertyKey: String): String {
        try {
            val head = doc.select("head")
            val scripts = head.first()!!.getElementsByTag("script")
            val stringWithPermaLink = scripts
                .filter { it.html().contains(propertyKey) }
                .map { it.html() }
            val relativePermaLink = stringWithPermaLink
                .first()
                .split(";")
                .filter { it.contains(propertyKey) }
                .map { it.substringBeforeLast("\"").substringAfter("\"") }
                .first()
            return relativePermaLink
        } catch (e: Exception) {
            throw Exception("Could not resolve property value from scripts for: ${doc.location()}", e)
        }
    }

    private fun resolveRelativePermaLink(): String {
        try {
            return resolvePropertyValueFromScripts("myPermalink")
        } catch (e: Exception) {
            throw Exception("Could not resolve relative perma-link for: ${doc.location()}", e)
        }
    }

    override fun resolveAbsolutePermaLink(): String = try {
        when (aipType) {
            AIPType.VFR -> vfrRootURL + "/" + relativePermaLink
            AIPType.IFR -> ifrRootURL + "/" + relativePermaLink
        }
    } catch (e: Exception) {
        throw Exception("Could not resolve absolute perma-link ($aipType) for: $relativePermaLink", e)
    }

    override fun resolveCurrentLink(): String = doc.location()!!

    /**
     * Drops everything up to the last slash, then the last dot onward, so x/y/page.html gives
     * page; since both checks need an index above 0, a name starting with a dot is kept whole.
     */
    private fun linkNameWithoutExtension(uri: String): String {
        val uriLastPart = if (uri.indexOf("/") > 0) {
            uri.substring(uri.lastIndexOf("/") + 1)
        } else uri
        return if (uriLastPart.indexOf(".") > 0) {
            uriLastPart.substring(0, uriLastPart.lastIndexOf("."))
        } else uriLastPart
    }

    override fun resolvePermId(): String = try {
        aipType.prefix + linkNameWithoutExtension(relativePermaLink)
    } catch (e: Exception) {
        throw Exception("Could not resolve permanent ID ($aipType) for: $relativePermaLink", e)
    }

    @OptIn(ExperimentalEncodingApi::class)
    private fun resolveImage(imgBase64: String?): ByteArray? {
        if (imgBase64 == null) return null
        lateinit var strippedImgBase64: String
        return try {
            if (imgBase64.startsWith(PNG_BASE64_HEADER)) {
                strippedImgBase64 = imgBase64.replaceFirst(PNG_BASE64_HEADER, "")
                if (strippedImgBase64.length % 4 != 0) throw Exception("Base64 string length is not a multiple of 4.")
                Base64.Default.decode(strippedImgBase64)
            } else {
                log.debug { "Unknown image format: '${imgBase64.take(20)}'" }
                null
            }
        } catch (e: Exception) {
            throw Exception(
                "Could not resolve image from base 64 string. (start='${imgBase64.take(20)}', " +
                        "end='${imgBase64.takeLast(20)}', " +
                        "base64Length=${strippedImgBase64.length})",
                e)
        }
    }

    override fun resolveFolderTitle(): AIPMultiLangString {
        // Title spans sit under the first child of the header's third child; each language needs a
        // span with a matching lang attribute or !! throws.
        val headlines = header.children()[2].children()[0].getElementsByTag("span")
        return AIPMultiLangString(
            headlines.select("[lang=de]").first()!!.ownText(),
            headlines.select("[lang=en]").first()!!.ownText()
        )
    }

    override fun resolveFolderChildInfos(): List<FolderChildInfo> {
        val currentLink: String = doc.location()!!
        val currentLinkURI = URI(currentLink)
        val main = body.select("main").first()!!
        val moduleLinks = main.children()[0]
        val liElements = moduleLinks
            .getElementsByTag("li")

        // One entry per li under main's first child, in document order; the first anchor's href is
        // resolved against the page location, and class exactly folder-link marks a folder.
        return liElements
            .map { li ->
                val link = li.getElementsByTag("a")[0]
                val linkClass = link.attr("class")
                val relativePermaLink = link.attr("href")
                val relativePermaLinkUri = currentLinkURI.resolve(relativePermaLink)
                val absolutePermaLink = relativePermaLinkUri.toString()
                val isFolder = linkClass == "folder-link"
                val headlines = li.getElementsByTag("span")
                val title = AIPMultiLangString(
                    headlines.select("[lang=de]").first()!!.ownText(),
                    headlines.select("[lang=en]").first()!!.ownText()
                )
                if (isFolder) {
                    FolderChildInfo(isFolder, absolutePermaLink, title, null)
                } else {
                    // Documents take the first img src inside a document-icon element among the
                    // spans; a missing icon or image gives a null thumbnail, not an error.
                    val documentIcon = headlines.select(".document-icon").first()
                    val imgBase64: String? = documentIcon?.select("img")?.first()?.attr("src")
                    val thumbnail: ByteArray? = resolveImage(imgBase64)
                    FolderChildInfo(
                        isFolder, absolutePermaLink, title, thumbnail
                    )
                }

            }
    }

    override fun resolvePageHeadline(): String {
        // Same node as resolveFolderTitle: child 0 is the headline, child 1 the modification date.
        return header.children()[2].children()[0].children()[0].ownText()
    }

    override fun resolvePageModifIsoDate(): String {
        return aipDateToIsoDate(header.children()[2].children()[0].children()[1].ownText()).toString()
    }


    override fun resolvePageHighResImage(): ByteArray? {
        val printLink = resolvePrintLink()
        val image = resolvePrint(printLink)
        return image
    }

    /**
     * Same quoted-value extraction as resolvePropertyValueFromScripts, but matching myURL
     * case-insensitively and unwrapped; the result goes under the type's /print/ path.
     */
    private fun resolvePrintLink(): String {
        val head = doc.select("head")
        val scripts = head.first()!!.getElementsByTag("script")
        val stringWithMyUrl = scripts
            .filter { it.html().contains("myURL", ignoreCase = true) }
            .map { it.html() }
        val relativePrintLink = stringWithMyUrl
            .first()
            .split(";")
            .filter { it.contains("myURL", ignoreCase = true) }
            .map { it.substringBeforeLast("\"").substringAfter("\"") }
            .first()
        return when (aipType) {
            AIPType.VFR -> vfrRootURL + "/print/" + relativePrintLink
            AIPType.IFR -> ifrRootURL + "/print/" + relativePrintLink
        }
    }

    private fun resolvePrint(uri: String): ByteArray? {
        val connection = getConnection(uri, 0)
        connection.execute()

        // PDF responses are rendered to PNG bytes; anything else is parsed as HTML whose img src
        // holds the base64 image.
        return if (connection.contentType == "application/pdf") {
            log.debug { "Process PDF from: '$uri'" }
            val bytes = connection.bytes
            bytes?.let { pdfByteRenderer.pdfBytesToPNGBytes(it) }
        } else {
            log.debug { "Process image from: '$uri'" }
            connection.string?.let {
                val localDoc = Ksoup.parse(it, connection.location)
                val localBody = localDoc.select("body")
                // attr on the img collection returns the src of the first element having one; a
                // page without a body throws here.
                val imgBase64 = localBody.first()!!
                    .getElementsByTag("img")
                    .attr("src")
                resolveImage(imgBase64)
            }
        }
    }

    private fun getConnection(uri: String, maxBodySize: Int) =
        HTMLScraperConnection(httpClient, uri, maxBodySize, null)

    private fun getDoc(uri: String, maxBodySize: Int): Document {
        // File URIs are read from the local path with the URI as base; http and https use the
        // connection's reported location as base, so relative links resolve against where the
        // response came from. A null path or body throws, other schemes are rejected.
        val theUri = URI(uri)
        return when (val scheme = theUri.getScheme()) {
            "file" -> theUri.getPath()?.let { path -> Ksoup.parse(java.io.File(path).readText(), uri) }
                ?: throw Exception("Could not get document for '$uri'.")

            "http", "https" -> getConnection(uri, maxBodySize).let { con ->
                con.execute()
                con.string?.let { body -> Ksoup.parse(body, con.location) }
                    ?: throw Exception("Could not get document for '$uri'.")
            }

            else -> throw IllegalArgumentException("URI scheme must be 'file', 'http' or 'https' but was '$scheme'")
        }
    }

    // A blank body means the page redirects via the refresh meta tag in its head.
    private fun followRedirect(doc: Document, maxBodySize: Int): Document {
        try {
            val body = doc.select("body")
            val element = body.first()
            if (element == null || element.text().isBlank()) {
                val currentLink = doc.location()!!
                val currentLinkURI = URI(currentLink)
                val head = doc.select("head")
                // Reads the second meta tag in head and strips the 0; url= prefix, so 0; url=../a
                // b.html becomes ../a%20b.html before resolving against the current location.
                val meta = head.select("meta")[1].attr("content")
                val redirectLink = meta.replaceFirst("0; url=", "")
                val redirectLinkURI = currentLinkURI.resolve(redirectLink.replace(" ", "%20"))
                val redirected = redirectLinkURI.toString()
                // Only one hop is followed: the fetched target is not checked for another
                // redirect.
                return getDoc(redirected, maxBodySize = maxBodySize)
            } else return doc
        } catch (e: Exception) {
            throw Exception("Could not follow redirect for: ${doc.location()}", e)
        }
    }
}

package de.zalrarix.core.net

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.onDownload
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.headers
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.toHttpDate
import io.ktor.util.date.GMTDate
import okio.FileSystem
import okio.Path
import okio.buffer
import org.koin.core.component.KoinComponent
import org.lighthousegames.logging.logging

private val log = logging()

/**
 * Downloads external resources and stores them in a file system.
 *
 * The owner of the resource downloader needs to take care, the referenced path in the target file
 * system resides in a writable area.
 */
class ResourceDownloader(
    val httpClient: HttpClient,
    val fileSystem: FileSystem,
) : KoinComponent {

    /**
     * Downloads resource at given URL. If the resource already exists at [targetPath] checks if it has
     * been modified since then.
     *
     * Indicates download progress by regularly calling [onProgress]. Intermediate progress is only
     * reported if the online resource contains a given `Content-Length` header. Indicates successful
     * download by calling [onSuccess], otherwise [onError].
     */
    suspend fun downloadResource(
        url: String,
        targetPath: Path,
        onProgress: ((Float) -> Unit)? = null,
        onSuccess: ((ByteArray) -> Unit)? = null,
        onError: ((error: String) -> Unit)? = null,
    ) {
        try {
            val requestBuilder = HttpRequestBuilder()
            requestBuilder.url(url)
            requestBuilder.headers {
                // A missing file sends the epoch date, so the server returns the full resource;
                // otherwise it returns it only if newer.
                append(HttpHeaders.IfModifiedSince, htmlDateOfLastModification(targetPath))
            }
            requestBuilder.onDownload { bytesSentTotal, contentLength ->
                if (contentLength > 0) {
                    // Unknown or zero length is skipped to avoid dividing by it; e.g. 512 of 2048
                    // bytes reports 0.25.
                    onProgress?.invoke(bytesSentTotal.toFloat() / contentLength)
                }
            }
            requestBuilder.method = HttpMethod.Get
            val response = HttpStatement(requestBuilder, httpClient).execute()
            if (response.status.value !in (200..299)) {
                // Not modified: the local copy stays, and neither onSuccess nor onError is called.
                if (response.status.value == HttpStatusCode.NotModified.value) {
                    log.debug { "Resource '$url' unchanged since ${htmlDateOfLastModification(targetPath)}." }
                } else {
                    onError?.invoke(
                        "Could not download resource '$url': http response = " +
                                "${response.status.value}."
                    )
                }
                return
            }
            val resourceData = response.body<ByteArray>()
            // Parent directories must exist before the sink can be opened.
            targetPath.parent?.let { fileSystem.createDirectories(it) }
            // Overwrites the file; its new modification time, taken after download, becomes the
            // next If-Modified-Since value.
            fileSystem.sink(targetPath).buffer().use { it.write(resourceData) }
            // Completion is reported even when no Content-Length allowed intermediate progress.
            onProgress?.invoke(1f)
            onSuccess?.invoke(resourceData)
            log.debug {
                "Downloaded resource '$url' at ${htmlDateOfLastModification(targetPath)} stored in " +
                        targetPath.toString()
            }
        } catch (e: Exception) {
            // Network, file-system and callback exceptions all end here as onError.
            onError?.invoke("Could not download resource '$url': ${e.message}")
        }
    }

    /**
     * Determines [path]'s last modification as an HTTP-conform date string. Returns epoch date (i.e.
     * "Thu, 01 Jan 1970 00:00:00 GMT") if [path] does not exist.
     */
    fun htmlDateOfLastModification(path: Path): String {
        if (fileSystem.exists(path)) {
            return fileSystem.metadata(path).lastModifiedAtMillis
                .let { GMTDate(it) }
                .toHttpDate()
        } else {
            return GMTDate(0L).toHttpDate()
        }
    }
}

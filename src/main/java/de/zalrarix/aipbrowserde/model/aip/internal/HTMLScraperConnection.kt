/*
 * Performs one blocking HTTP GET of a fixed URL and keeps the response for later reads. execute
 * builds the request with browser-like headers, an optional If-Modified-Since date and an optional
 * Range limit, then stores the response in a shared field. The status, content type, location and
 * body accessors all read that stored response, so execute must run first; otherwise they throw.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.headers
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.request
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.toHttpDate
import io.ktor.util.date.GMTDate
import kotlinx.coroutines.runBlocking
import org.lighthousegames.logging.logging

private val log = logging()

/**
 * A maxBodySize of 0 fetches the whole resource, and a null lastModificationDate sends no
 * conditional header.
 */
internal class HTMLScraperConnection(private val httpClient: HttpClient,
                                     private val resourceUrl: String,
                                     internal val maxBodySize: Int = 0,
                                     internal val lastModificationDate: GMTDate? = null) {

    // Stays null until a request returns a response; a failed execute leaves the previous value in
    // place.
    private var httpResponse: HttpResponse? = null

    fun execute(): HttpResponse? {

        // runBlocking makes execute block the calling thread until the request finishes.
        runBlocking {

            try {

                val httpRequestBuilder = HttpRequestBuilder().apply {

                    url(resourceUrl)

                    headers {

                        append(HttpHeaders.Referrer, "https://aip.dfs.de")
                        append(HttpHeaders.UserAgent, "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/76.0.3809.132 Safari/537.36")

                        lastModificationDate?.apply {
                            // With this header the server may answer 304 Not Modified, which
                            // execute logs as unchanged rather than as an error.
                            append(HttpHeaders.IfModifiedSince, lastModificationDate.toHttpDate())
                        }

                        // Only request the first maxBodySize bytes of the resource.
                        if (maxBodySize > 0) {
                            // The Range end is inclusive, so maxBodySize 1024 yields
                            // "bytes=0-1023".
                            append(HttpHeaders.Range, "bytes=0-${maxBodySize - 1}")
                        }
                    }

                    method = HttpMethod.Get
                }

                // The response is stored before the status check, so error statuses are still
                // returned and readable through the accessors.
                httpResponse = HttpStatement(httpRequestBuilder, httpClient).execute()

                when (httpResponse!!.status.value) {

                    in 200..299 -> {
                        log.debug { "Downloaded resource '${resourceUrl}' with content typ '${httpResponse?.headers?.get("content-type")}'." }
                    }

                    HttpStatusCode.NotModified.value -> {
                        log.debug { "Resource '${resourceUrl}' unchanged since ${lastModificationDate}." }
                    }

                    else -> {
                        log.error { "Could not download resource '${resourceUrl}'." }
                    }
                }
            } catch (exception: Exception) {
                // Exceptions are only logged; execute then returns whatever httpResponse already
                // held, which is null on a first call.
                log.error { "Could not download resource '${resourceUrl}': ${exception.message}" }
            }
        }

        return httpResponse
    }

    val statusValue: Int
        get() = httpResponse?.status?.value ?: throw Exception("No status value available.")

    val contentType: String
        get() = httpResponse?.headers?.get(HttpHeaders.ContentType) ?: throw Exception("No content type available.")

    // Reports the URL of the request that produced the stored response.
    val location: String
        get() = httpResponse?.request?.url?.toString() ?: throw Exception("No location available.")

    // Decodes the body only for 2xx statuses; 304 and other statuses give null.
    val string: String?
        get() {

            var value: String? = null

            runBlocking {

                httpResponse?.apply {

                    when (status.value) {

                        in 200..299 -> {
                            value = body()
                        }
                    }
                } ?: throw Exception("No httpResponse available.")
            }

            return value
        }

    // Follows the same status rule as string but returns the raw body bytes.
    val bytes: ByteArray?
        get() {

            var value: ByteArray? = null

            runBlocking {

                httpResponse?.apply {

                    when (status.value) {

                        in 200..299 -> {
                            value = body()
                        }
                    }
                } ?: throw Exception("No httpResponse available.")
            }

            return value
        }
}

/*
 * Creates scrapers that all share one HTTP client, built once with the factory.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

import io.ktor.client.HttpClient

internal class KsoupHTMLScraperFactory: HTMLScraperFactory {
    val httpClient: HttpClient = createHTMLScraperHTTPClient()

    override fun instance(uri: String, maxBodySize: Int): HTMLScraper = KsoupHTMLScraper(httpClient, uri, maxBodySize)
}

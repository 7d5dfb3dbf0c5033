/*
 * Declares how to create an HTMLScraper for a URI, with an optional body-size limit.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

internal interface HTMLScraperFactory {
    fun instance(uri: String, maxBodySize: Int = 0): HTMLScraper
}

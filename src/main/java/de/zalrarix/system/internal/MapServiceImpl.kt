/*
 * Opens locations and URLs in the system browser through java.awt.Desktop. showOnMap builds a
 * Google Maps search URL and passes it to showUrl.
 */
package de.zalrarix.system.internal

import de.zalrarix.system.MapService

import java.awt.Desktop
import java.net.URI

class MapServiceImpl : MapService {

    override fun showOnMap(lat: Double, lon: Double) {
        // %2C is the URL-encoded comma between latitude and longitude

        showUrl("https://www.google.com/maps/search/?api=1&query=${lat}%2C${lon}")
    }

    override fun showUrl(url: String) {
        // Does nothing when browsing is unsupported; exceptions, including a malformed URL, are
        // logged, not rethrown.
        try {
            if (Desktop.isDesktopSupported()) {
                val desktop = Desktop.getDesktop()
                if (desktop.isSupported(Desktop.Action.BROWSE)) {
                    desktop.browse(URI.create(url))
                }
            }
        } catch (ex: Exception) {
            log.error(ex) { "Failed to show URL." }
        }
    }
}

package de.zalrarix.system

/** Shows places and web pages outside the program. */
interface MapService {
    fun showOnMap(lat: Double, lon: Double)
    fun showUrl(url: String)
}

/*
 * Wraps java.net.URI, parsing once when constructed; resolve re-parses the resolved result into a
 * new wrapper.
 */
package de.zalrarix.core.net

class URI(uri: String) {

    private val jvmUri = java.net.URI(uri)

    fun getScheme(): String? = jvmUri.scheme

    fun getPath(): String? = jvmUri.path

    fun resolve(uri: String): URI = URI(jvmUri.resolve(uri).toString())

    override fun toString(): String = jvmUri.toString()
}

/*
 * Two AIP kinds, each carrying the one-letter prefix that starts a perm ID.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

enum class AIPType(val prefix: String) {
    VFR("V"), IFR("I")
}

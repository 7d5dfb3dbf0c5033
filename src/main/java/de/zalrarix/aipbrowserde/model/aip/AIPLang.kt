/*
 * Two languages, DE and EN, that choose which reference title is used.
 */
package de.zalrarix.aipbrowserde.model.aip

enum class AIPLang {
    DE, EN
}

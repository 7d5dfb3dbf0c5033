/*
 * Serializable text pair; text[lang] returns the field that matches the AIPLang value through an
 * exhaustive when.
 */
package de.zalrarix.aipbrowserde.model.aip

import kotlinx.serialization.Serializable

@Serializable
data class AIPMultiLangString(
    val de: String,
    val en: String
) {
    operator fun get(lang: AIPLang): String = when (lang) {
        AIPLang.DE -> de
        AIPLang.EN -> en
    }
}

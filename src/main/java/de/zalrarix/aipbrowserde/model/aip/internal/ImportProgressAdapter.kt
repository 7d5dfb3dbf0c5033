/*
 * Lets an optional callback taking a counter and a text serve where an ImportProgress is expected,
 * with the language fixed when the adapter is built.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.model.aip.AIPLang

internal class ImportProgressAdapter(
    private val progress: ((Int, String) -> Unit)?,
    private val language: AIPLang,
) : ImportProgress {

    /**
     * Adapts the nullable two-argument callback to ImportProgress via importProgress.
     */
    override fun invoke(counter: Int, title_de: String, title_en: String) {
        // When no callback was given, each call does nothing.
        progress?.let { importProgress(it, language, counter, title_de, title_en) }
    }
}

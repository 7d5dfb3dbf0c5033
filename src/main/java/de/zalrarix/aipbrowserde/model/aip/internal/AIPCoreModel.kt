/*
 * Declares the contract a core model implements, covering its language, user messages, page
 * selection, page images, reference lookup and PDF export. Only signatures appear here, so all
 * behavior comes from implementing classes, and internal visibility keeps the contract inside its
 * module.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.AIPReference
import de.zalrarix.aipbrowserde.model.aip.AIPLang
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessage
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessageType

/**
 * Internal only.
 */
internal interface AIPCoreModel {

    val language: AIPLang

    fun addMessage(type: AIPModelMessageType, title: String, text: String)
    fun addMessages(messages: List<AIPModelMessage>)

    fun doSelectPage(reference: AIPReference): SelectionResult

    /**
     * The nullable result lets an implementation report that no image exists for the given id.
     */
    fun getResolvedPageImage(permPageId: String): ByteArray?

    fun getReferencesForTitles(titles: List<String>): List<AIPReference>

    fun isAerodromeReference(reference: AIPReference): Boolean
    fun getAerodromeReferenceFor(pageReference: AIPReference): AIPReference?

    /**
     * Exports the given pages as PDF, reporting progress through [progress].
     */
    fun exportPagesAsPDF(
        baseName: String,
        exportDir: String,
        references: List<AIPReference>,
        counterOffset: Int,
        progress: ((Int, String) -> Unit)?,
        sendToBackground: Boolean
    )

}

package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.AIPReference
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessage
import de.zalrarix.aipbrowserde.model.aip.title

/**
 * Transaction body for exporting selected pages as PDF: collects PDF page descriptors from
 * the selected pages and the pages of the selected folders and passes them to the page exporter.
 * Messages are only added to the model when no progress callback is given.
 */
internal class PageExportTransaction(
    private val counterOffset: Int,
    private val references: List<AIPReference>,
    private val model: AIPModelImpl,
    private val baseName: String,
    private val exportDir: String,
    private val progress: ((Int, String) -> Unit)?,
) : (AIPDBManager) -> Unit {

    override fun invoke(manager: AIPDBManager) {
        val pdfPageInfos = mutableListOf<PDFPageInfo>()
        val messagelist = mutableListOf<AIPModelMessage>()
        // Counting starts at counterOffset and rises once per reference, not per page, and only
        // when progress is given; e.g. offset 3 with two references reports 4 and 5.
        var selectedPagesCounter = counterOffset
        for (reference in references) {
            if (reference.isFolder) {
                progress?.let {
                    ++selectedPagesCounter
                    it(
                        selectedPagesCounter,
                        "Exporting pages for '${
                            reference.title(manager.language)
                        }'"
                    )
                }
                val pageReferences =
                    model.aipDBManager.childReferencesOfFolder(reference.childId)
                for (pageReference in pageReferences) {
                    // Subfolder references are skipped, not descended into.
                    if (!pageReference.isFolder) {
                        // The folder title becomes the section of each of its pages. It uses the
                        // model state language, while the progress text uses manager.language.
                        addPdfPageInfo(pdfPageInfos, reference.title(model.aipModelState.value.language), pageReference)
                    }
                }
            } else {
                progress?.let {
                    ++selectedPagesCounter
                    it(
                        selectedPagesCounter,
                        "Exporting page for '${
                            reference.title(manager.language)
                        }'"
                    )
                }
                // Individually selected pages get no section.
                addPdfPageInfo(pdfPageInfos, null, reference)
            }
        }
        // pdfPageInfos keeps the selection order, with each folder's pages taking the folder's
        // place.
        model.aipPageExporter.exportPageImagesAsPDF(baseName, exportDir, pdfPageInfos, messagelist)
        if (progress == null) {
            model.addMessages(messagelist)
        }
    }

    private fun addPdfPageInfo(pdfPageInfos: MutableList<PDFPageInfo>, section: String?, reference: AIPReference) {
        pdfPageInfos.add(model.pdfPageInfoForPageReference(section, reference))
    }
}

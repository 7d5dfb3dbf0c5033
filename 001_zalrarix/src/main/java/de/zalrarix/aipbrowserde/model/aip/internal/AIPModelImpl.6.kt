package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.AIPReference
import de.zalrarix.aipbrowserde.model.aip.AIPLang
import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessageType
import de.zalrarix.aipbrowserde.model.aip.AIPModelSelection
import de.zalrarix.aipbrowserde.model.aip.AIPModelState
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.toPersistentList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import org.koin.core.component.KoinComponent
import org.lighthousegames.logging.logging

private val log = logging()

internal class AIPModelImpl : AIPModel, AIPCoreModel, KoinComponent {

    override fun setLanguage(language: AIPLang) {
        // The database manager is updated before the published state, so observers never see a
        // setting the database does not yet use.
        aipDBManager.setLanguage(language)
        // A fresh lastUpdate makes the new state differ from the old one, so collectors are
        // notified even when the same value is set again.
        _aipModelState.update { it.copy(
                lastUpdate = Clock.System.now(),
                language = language
        ) }
    }

    override fun setGeoRefVfrNav(geoRefVfrNav: Boolean) {
        aipDBManager.setUseGeoRefVfrNav(geoRefVfrNav)
        _aipModelState.update { it.copy(
                lastUpdate = Clock.System.now(),
                georeferenceVfrNav = geoRefVfrNav
        ) }
    }

    override fun setGeoRefSimpleVfr(geoRefSimpleVfr: Boolean) {
        aipDBManager.setUseGeoRefSimpleVfr(geoRefSimpleVfr)
        _aipModelState.update { it.copy(
                lastUpdate = Clock.System.now(),
                georeferenceSimpleVfr = geoRefSimpleVfr
        ) }
    }

    override fun setGeoRefEsri(geoRefEsri: Boolean) {
        aipDBManager.setUseGeoRefEsri(geoRefEsri)
        _aipModelState.update { it.copy(
                lastUpdate = Clock.System.now(),
                georeferenceEsri = geoRefEsri
        ) }
    }

    override fun setGeoRefTiff(geoRefTiff: Boolean) {
        aipDBManager.setUseGeoRefTiff(geoRefTiff)
        _aipModelState.update { it.copy(
                lastUpdate = Clock.System.now(),
                georeferenceTiff = geoRefTiff
        ) }
    }

    override fun setGeoRefPdf(geoRefPdf: Boolean) {
        aipDBManager.setUseGeoRefPdf(geoRefPdf)
        _aipModelState.update { it.copy(
                lastUpdate = Clock.System.now(),
                georeferencePdf = geoRefPdf
        ) }
    }

    override fun setGeoRefMpCoPilot(geoRefMpCoPilot: Boolean) {
        aipDBManager.setUseGeoRefMpCoPilot(geoRefMpCoPilot)
        _aipModelState.update { it.copy(
                lastUpdate = Clock.System.now(),
                georeferenceMpCoPilot = geoRefMpCoPilot
        ) }
    }

    override fun setGeoRefOverwriteOnImport(geoRefOverwriteOnImport: Boolean) {
        aipDBManager.setUseGeoRefOverwriteOnImport(geoRefOverwriteOnImport)
        _aipModelState.update { it.copy(
                lastUpdate = Clock.System.now(),
                georeferenceOverwriteOnImport = geoRefOverwriteOnImport
        ) }
    }

    override fun setGeoRefAutomaticImport(geoRefAutomaticImport: Boolean) {
        aipDBManager.setUseGeoRefAutomaticImport(geoRefAutomaticImport)
        _aipModelState.update { it.copy(
                lastUpdate = Clock.System.now(),
                georeferenceAutomaticImport = geoRefAutomaticImport
        ) }
    }

    override fun setDeveloperMode(developerMode: Boolean) {
        // Unlike the other settings, developer mode is kept only in the model state and is not
        // passed to the database manager.
        _aipModelState.update { it.copy(
                lastUpdate = Clock.System.now(),
                isDeveloperMode = developerMode
        ) }
        log.debug { "AIP developer mode selected: $developerMode" }
    }

    override fun select(reference: AIPReference?) {
        // Selecting the current reference again, or selecting anything while the database is being
        // updated, is ignored. A null reference launches nothing, so selecting null never clears
        // the current selection.
        if (reference != aipModelState.value.selection.reference && !aipModelState.value.isUpdatingDatabase) {
            // Selection work runs in a coroutine rather than on the caller's thread. If no scope
            // has been assigned, the call does nothing.
            coroutineScope?.launch {
                if (reference != null) {
                    if (reference.isFolder) selectFolder(reference) else selectPage(reference)
                }
            }
        }
    }

    private fun selectFolder(reference: AIPReference) {
        val selectionResult = doSelectFolder(reference)
        _aipModelState.update { it.copy(
                lastUpdate = Clock.System.now(),
                selection = selectionResult.selection
        ) }
        addMessages(selectionResult.messages)
    }

    private fun doSelectFolder(reference: AIPReference): SelectionResult {
        require(reference.isFolder)

        // The folder is resolved through the importer before its path is read, so the path lookup
        // sees the resolved entries.
        resolveFolder(reference.childId)

        return SelectionResult(
                selection = AIPModelSelection(
                        reference = reference,
                        selectionPath = aipDBManager.pathToReference(reference).toPersistentList()
                ),
                messages = persistentListOf()
        )
    }

    private fun loadPageHighResImageFromServer(reference: AIPReference): ByteArray? {
        return try {
            log.debug { "Loading page high-res image '${reference.title_en}' from server." }
            val currentLink = aipDBManager.currentLinkForId(reference.childId)
            // The importer is given the database insert as a callback, so the fetched image is
            // stored as part of this call.
            aipImporter.resolvePageHighResImage(currentLink, aipDBManager::insertOrReplaceHighResImage)
                    .also { log.debug { "Page high-res image '${reference.title_en}' () successfully stored in database." } }

        } catch (e: Exception) {
            // A failure is turned into a user-visible error message and a null result instead of
            // an exception.
            addMessage(AIPModelMessageType.ERROR, "Page loading", "Could not load page high-res image '${reference.title_en}' from server.")
            log.error(e) { "Exception:" }
            null
        }
    }

    private fun selectPage(reference: AIPReference) {
        val selectionResult = doSelectPage(reference)
        _aipModelState.update { it.copy(
                lastUpdate = Clock.System.now(),
                selection = selectionResult.selection
        ) }
        addMessages(selectionResult.messages)
    }

    private fun resolveFolder(id: String) {
        aipDBManager.resolveFolder(id, aipImporter::resolveFolder)
    }

    private fun resolvePage(id: String, rotationOffset: Int) {
        aipDBManager.resolvePage(id, aipImporter::resolvePage, rotationOffset)
    }

    override fun doSelectPage(reference: AIPReference): SelectionResult {
        require(!reference.isFolder)

        // Resolving the page and reading its path share one transaction, so the path is read from
        // the state that resolvePage just wrote.
        return aipDBManager.runInsideTransactionWithResult {
            // A rotation offset of 0 leaves the page rotation unchanged.
            resolvePage(reference.childId, 0)
            SelectionResult(
                    selection = AIPModelSelection(
                            reference = reference,
                            selectionPath = aipDBManager.pathToReference(reference).toPersistentList()
                    ),
                    messages = persistentListOf()
            )
        }
    }

    override fun getChildReferencesOfFolder(folderId: String): List<AIPReference> {
        return aipDBManager.childReferencesOfFolder(folderId)
    }

    override fun setPageGeoReferenceUpdatesLocked(locked: Boolean) {
        _aipModelState.update { it.copy(
            lastUpdate = Clock.System.now(),
            selection = it.selection.copy(
                pageGeoReference_updatesLocked = locked
        )) }
        log.debug { "Set AIP page georeference locked: $locked" }
    }

    override fun getReferencesForPattern(pattern: String, maxNumReferences: Int): List<AIPReference> {
        // The aerodrome-only filter is read from the state at call time, so a later change does
        // not affect results already returned.
        return aipDBManager.referencesForPattern(pattern, maxNumReferences,
                selectOnlyAerodromePages = aipModelState.value.selectOnlyAerodromePages)
    }

    override fun getReferencesForTitles(titles: List<String>): List<AIPReference> {
        val returnList = mutableListOf<AIPReference>()
        // This fails on the first unknown title, and any references already collected are
        // discarded.
        titles.forEach { title ->
            aipDBManager.referenceForTitle(title)?.let {
                returnList.add(it)
            } ?: throw IllegalArgumentException("Reference for title '$title' does not exist.")
        }
        // A read-only copy is returned, so callers cannot change the list that was built here.
        return returnList.toList()
    }

    override fun getAllReferences(): List<AIPReference> {
        return aipDBManager.getAllReferences()
    }

    override fun getAerodromeReferenceFor(pageReference: AIPReference): AIPReference? {
        val pathToReference = aipDBManager.pathToReference(pageReference)
        // The aerodrome folder is the fourth entry of a page's path
        return if (isAerodromePageReference(pageReference, pathToReference)) {
            // Index 3 is in range because isAerodromePageReference requires a path longer than 4
            // entries.
            pathToReference[3]
        }
        else {
            null
        }
    }

    // A page counts as an aerodrome page when it lies below an aerodrome folder: its path has more
    // than 4 entries, the second entry is "AD Aerodromes", and its own title does not start with
    // "AD ".
    private fun isAerodromePageReference(reference: AIPReference, pathToReference: List<AIPReference>) =
            !reference.isFolder
            && pathToReference.size > 4
            && pathToReference[1].title_en == "AD Aerodromes"
            && !reference.title_en.startsWith("AD ")

    // An aerodrome folder sits at path depth exactly 4 under "AD Aerodromes". Titles starting with
    // "AD " are excluded here as well.
    private fun isAerodromeFolderReference(reference: AIPReference, pathToReference: List<AIPReference>) =
            reference.isFolder
            && pathToReference.size == 4
            && pathToReference[1].title_en == "AD Aerodromes"
            && !reference.title_en.startsWith("AD ")

    private var coroutineScope: CoroutineScope? = null

    private val aipImporter = AIPImporter()

    // This must be assigned before any other member is used, otherwise access throws.
    internal lateinit var aipDBManager: AIPDBManager

    // The model starts with no selected reference and an empty selection path.
    private val _aipModelState = MutableStateFlow(
            AIPModelState(
                    lastUpdate = Clock.System.now(),
                    selection = AIPModelSelection(
                            reference = null,
                            selectionPath = persistentListOf()
                    )
            )
    )
}

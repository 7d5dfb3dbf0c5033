/*
 * Declares a model over AIP references and pages, plus an extension that picks a reference title
 * by language. The model receives storage and export directories, an HTTP client and a coroutine
 * scope through configure, and exposes its state only as a StateFlow of AIPModelState. The query
 * members return references, a Boolean, a folder child id or image bytes. Every other member
 * returns nothing, so its effect reaches callers through that flow or other side effects. Long
 * operations report progress through a callback taking a percent and a message.
 */
package de.zalrarix.aipbrowserde.model.aip

import de.zalrarix.aipbrowserde.AIPReference
import io.ktor.client.HttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

interface AIPModel {
    /**
     * Read-only: collectors receive the current state and each new one, but cannot set it through
     * this interface.
     */
    val aipModelState: StateFlow<AIPModelState>


    fun configure(rootStorageDir: String,
                  exportDir:String,
                  httpClient: HttpClient,
                  coroutineScope: CoroutineScope)

    fun initialize()
    fun resetAIPCoreModelFromOrigin(progress: (percent: Int, message: String) -> Unit)
    fun exportAllPageRelatedMetadata()

    fun exportSelectedPages()
    /**
     * progress may be null to skip reporting. The default of true for sendToBackground is fixed
     * here, because Kotlin forbids overrides from restating it.
     */
    fun exportPagesAsPDF(
        baseName:String,
        exportDir:String,
        references: List<AIPReference>,
        counterOffset:Int,
        progress: ((percent: Int, message: String) -> Unit)?,
        sendToBackground:Boolean = true
        )
    fun deleteAllGeoInfos()
    fun importAuxModelMetadata()
    fun exportAuxModelMetadata()

    /**
     * The three overloads differ only in where the trip kit configuration comes from: none, a file
     * path, or a TripKitConfig object.
     */
    fun exportTripKit(progress: (percent: Int, message: String) -> Unit)

    fun exportTripKit(tripKitConfigFile: String,
                      progress: (percent: Int, message: String) -> Unit)

    fun exportTripKit(tripKitConfig: TripKitConfig,
                      progress: (percent: Int, message: String) -> Unit)

    fun setPrimaryDevice(primaryDevice: PrimaryDevice)
    fun setLanguage(language: AIPLang)
    fun setGeoRefVfrNav(geoRefVfrNav: Boolean)
    fun setGeoRefSimpleVfr(geoRefSimpleVfr: Boolean)
    fun setGeoRefEsri(geoRefEsri: Boolean)
    fun setGeoRefTiff(geoRefTiff: Boolean)
    fun setGeoRefPdf(geoRefPdf: Boolean)
    fun setGeoRefMpCoPilot(geoRefMpCoPilot: Boolean)
    fun setGeoRefOverwriteOnImport(geoRefOverwriteOnImport: Boolean)
    fun setGeoRefAutomaticImport(geoRefAutomaticImport: Boolean)
    fun setDeveloperMode(developerMode: Boolean)

    /**
     * The reference is nullable, so null is an accepted argument.
     */
    fun select(reference: AIPReference?)
    fun selectFirstMatch(pattern: String)
    fun getAllReferences(): List<AIPReference>
    fun getReferencesForPattern(pattern:String, maxNumReferences:Int): List<AIPReference>
    fun getReferencesForTitles(titles: List<String>): List<AIPReference>
    fun getAerodromeReferenceFor(pageReference: AIPReference): AIPReference?
    fun isAerodromeReference(reference: AIPReference): Boolean
    fun getClosestPageReference(reference: AIPReference?): AIPReference?
    fun getChildReferencesOfFolder(folderId: String): List<AIPReference>
    fun getFolderChildIdForChildIndex(folderId: String, childIndex: Int): String?
    fun getResolvedPageImage(permPageId: String): ByteArray?
    fun getThumbnailImage(id: String): ByteArray?


    fun setSelectOnlyAerodromePages(value: Boolean)

    fun selectFirstPage()
    fun selectLastPage()
    fun selectNextPage()
    fun selectPreviousPage()

    fun setPageRotationOfSelectedPage(rotationOffset: Int)
    fun setDeprecatedHighResImageOffsetOfSelectedPage(xOffset: Int, yOffset: Int)
    fun setPageGeoReferenceUpdatesLocked(locked: Boolean)
    fun setGeoReferenceOfSelectedPage(geoReference: AIPPageGeoReference?)


    fun clearMessages()
    fun dispose()
}

/**
 * Maps DE to title_de and EN to title_en. Because the when is exhaustive over AIPLang, adding a
 * language stops compilation until it gets a branch here.
 */
fun AIPReference.title(lang: AIPLang) =
    when(lang) {
        AIPLang.DE -> title_de
        AIPLang.EN -> title_en
    }

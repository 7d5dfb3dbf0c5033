package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.AIPPage
import de.zalrarix.aipbrowserde.model.aip.AIPLang
import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessage
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessageType
import de.zalrarix.aipbrowserde.model.aip.AIPModelState
import de.zalrarix.aipbrowserde.model.aip.AIPPageGeoReference
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.datetime.Clock
import org.koin.core.component.KoinComponent

internal class AIPModelImpl() : AIPModel, AIPCoreModel, KoinComponent {

    /**
     * This must be assigned before dispose or the database check runs. Otherwise the access
     * throws.
     */
    internal lateinit var aipDBManager:AIPDBManager
    private val aipImporter:AIPImporter = AIPImporter()

    internal data class GeoReferenceUpdate(val pageId:String, val geoReference: AIPPageGeoReference?)

    internal val _aipModelState: MutableStateFlow<AIPModelState> = MutableStateFlow(AIPModelState())
    internal val _geoReferenceUpdateState: MutableStateFlow<GeoReferenceUpdate> = MutableStateFlow(
        GeoReferenceUpdate(""/*invalid id*/, null)
    )

    /**
     * The page is consistent only if all four checks match. Each failed check adds its own message
     * after the general one, so callers get every difference at once.
     */
    internal fun areConsistent(aipPage: AIPPage, geoReference: AIPPageGeoReference, pageImgData: ByteArray, messages:MutableList<AIPModelMessage>): Boolean {
        log.debug { "Check page georeference consistency." }
        val checksum = hexChecksum(pageImgData)
        val imgMetaData = getImageFactoryService().getMetadata(pageImgData)
        val modifDateMatch = aipPage.modifIsoDate == geoReference.info.modifIsoDate
        val checksumDateMatch = (checksum == geoReference.info.checksumHexValue)

        // Only offsets of 0, 90, 180 or 270 can pass the size check below. Any other offset makes
        // the page inconsistent.
        val rotationOffsetMatch = aipPage.rotationOffset.toInt() ==  geoReference.info.rotationOffset

        // Width and height are swapped when the page is rotated by 90 or 270 degrees.
        val pageWidthHeightMatch =
            ((geoReference.info.rotationOffset == 0 || geoReference.info.rotationOffset == 180)
                    && imgMetaData.width == geoReference.info.pageImgWidth && imgMetaData.height == geoReference.info.pageImgHeight)
                    || ((geoReference.info.rotationOffset == 90 || geoReference.info.rotationOffset == 270) && imgMetaData.height == geoReference.info.pageImgWidth && imgMetaData.width == geoReference.info.pageImgHeight)

        val consistent = modifDateMatch && checksumDateMatch && rotationOffsetMatch && pageWidthHeightMatch
        if(!consistent) {
            messages.add(AIPModelMessage(AIPModelMessageType.ERROR, "Georeference", "Georeference information of page '${aipPage.headline}' is inconsistent."))
            if(!modifDateMatch)
                messages.add(AIPModelMessage(AIPModelMessageType.ERROR, "Georeference", "Modification dates differ: " +
                        "(page) '${aipPage.modifIsoDate}' != (georef) '${geoReference.info.modifIsoDate}'"))
            if(!checksumDateMatch)
                messages.add(AIPModelMessage(AIPModelMessageType.ERROR, "Georeference", "Checksums differ: " +
                        "(page) '${checksum}' != (georef) '${geoReference.info.checksumHexValue}'"))
            if(!rotationOffsetMatch)
                messages.add(AIPModelMessage(AIPModelMessageType.ERROR, "Georeference", "Rotation offsets differ: " +
                        "(page) '${aipPage.rotationOffset}' != (georef) '${geoReference.info.rotationOffset}'"))
            if(!pageWidthHeightMatch)
                messages.add(AIPModelMessage(AIPModelMessageType.ERROR, "Georeference", "Page width or height differ"))
        }
        return consistent
    }

    /**
     * Updates are ignored while locked. Null is accepted and clears the georeference, and invalid
     * references are dropped without a message. Nothing is emitted when no page is selected.
     */
    override fun setGeoReferenceOfSelectedPage(geoReference: AIPPageGeoReference?) {
        if(_aipModelState.value.selection.pageGeoReferenceUpdatesLocked) return
        if(geoReference == null || isValid(geoReference)) {
            _aipModelState.value.selection.page?.also { page ->
                _geoReferenceUpdateState.update { GeoReferenceUpdate(page.id, geoReference) }
            }
        }
    }

    /**
     * The model state is reset only if the database dispose succeeds. Any exception is logged, not
     * rethrown.
     */
    override fun dispose() {
        try {
            aipDBManager.dispose()
            _aipModelState.update { AIPModelState() }
        } catch(ex:Exception) {
            log.error(ex) { "Error disposing AIP model state." }
        }
    }

    override fun clearMessages() {
        // Every change to the message list also stamps lastUpdate with the current time.
        _aipModelState.update { state -> state.copy(lastUpdate = Clock.System.now(), messages = state.messages.clear()) }
    }

    override fun addMessage(type: AIPModelMessageType, title: String, text: String) {
        val message =  AIPModelMessage(type, title, text)
        _aipModelState.update { state -> state.copy(lastUpdate = Clock.System.now(), messages = state.messages.add(message)) }
        logMessage(message)
    }

    override fun addMessages(messages: List<AIPModelMessage>) {
        // An empty list leaves the state and lastUpdate unchanged.
        if(messages.isNotEmpty()) {
            _aipModelState.update { state -> state.copy(lastUpdate = Clock.System.now(), messages = state.messages.addAll(messages)) }
            messages.forEach { logMessage(it) }
        }
    }

    /**
     * Each message type is logged at the level of the same severity.
     */
    private fun logMessage(message: AIPModelMessage) {
        when (message.type) {
            AIPModelMessageType.ERROR -> {
                log.error { "${message.title}: ${message.text}" }
            }
            AIPModelMessageType.WARNING -> {
                log.warn { "${message.title}: ${message.text}" }
            }
            AIPModelMessageType.INFO -> {
                log.info { "${message.title}: ${message.text}" }
            }
        }
    }

    /**
     * With no selection or a folder selected, the closest page reference becomes the base. A
     * forward offset then becomes 0, so that closest page itself is selected, while a backward
     * offset still applies. For example, offset 1 on a folder selects the closest page, and offset
     * -1 selects the page before it.
     */
    private fun selectPageByOffset(offset:Int) {
        var currRef = _aipModelState.value.selection.reference
        val pageOffset = if(currRef == null || currRef.isFolder) {
            val offsetByOne = if(offset > 0) 0 else offset
            currRef = getClosestPageReference(currRef)
            offsetByOne
        } else offset
        currRef?.pageIndex?.also { baseIndex -> selectPage(baseIndex.toInt()+pageOffset) }
    }

    internal fun isDatabaseUpdateNecessary(messages:MutableList<AIPModelMessage>, pageLoadingError:Boolean = false): Boolean {
        var updateNecessary = false
        try {
            val oldRootRef = aipDBManager.rootReference
            try {
                // If resolving fails, both latest dates keep whatever values they held before.
                // Only the VFR date feeds the check below, and a null there produces the network
                // warning.
                aipDBManager.latestEffectiveVfrIsoDate = aipImporter.resolveFolderEffectiveIsoDate(vfrEntryURL)
                aipDBManager.latestEffectiveIfrIsoDate = aipImporter.resolveFolderEffectiveIsoDate(ifrEntryURL)
            } catch(ex:Exception) {
                // silent catch
            }
            val latestEffectiveIsoDate = aipDBManager.latestEffectiveVfrIsoDate
            val oldEffectiveIsoDate = aipDBManager.effectiveIsoDateOfRootReference
            val validEffectiveCheck = latestEffectiveIsoDate != null
            // A missing root reference or a missing effective date both count as no database.
            val databaseDoesNotExist = oldRootRef == null || oldEffectiveIsoDate == null
            val newerDbAvailable = oldEffectiveIsoDate != null && latestEffectiveIsoDate != null && latestEffectiveIsoDate > oldEffectiveIsoDate
            if(pageLoadingError || !validEffectiveCheck || databaseDoesNotExist || newerDbAvailable) {
                val subMessage =
                    if(!validEffectiveCheck) {"The effective date of the current AIP database could not be checked.<br>"+
                                "Maybe you don't have a network connection."}
                    else if(pageLoadingError) "A page could not be loaded."
                    else if(databaseDoesNotExist) "A valid local AIP database does not seem to exist yet."
                    else if(newerDbAvailable) "A newer version of the AIP is available. "+
                        "The effective date of your current version is <b>$oldEffectiveIsoDate</b> "+
                        "but the latest version is from <b>${latestEffectiveIsoDate}</b>."
                    else ""
                if(!validEffectiveCheck) {
                    messages.add(AIPModelMessage(AIPModelMessageType.WARNING, "AIP update", "!!! Checking of AIP database failed !!!<br>$subMessage"))
                }
            }
        } catch(ex:Exception) {
            messages.add(AIPModelMessage(
                AIPModelMessageType.ERROR,
                "AIP update",
                "Something unexpected went wrong when checking for necessary database updates: ${ex.message}")
            )
            log.error(ex) { "Exception:" }
        }
        return updateNecessary
    }

    private fun importProgress(progress:(Int, String) -> Unit, lang:AIPLang, total:Int, deMsg:String, enMsg:String) {
        // Every language other than DE gets the English text.
        val message = if(lang == AIPLang.DE) deMsg else enMsg
        progress(total, message)
    }
}

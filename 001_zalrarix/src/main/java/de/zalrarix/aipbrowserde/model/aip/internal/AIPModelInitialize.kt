package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.model.aip.AIPModelMessage
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessageType
import de.zalrarix.aipbrowserde.model.aip.AIPModelSelection
import kotlinx.coroutines.flow.update
import kotlinx.datetime.Clock

/**
 * Setup failures become an error message and a log entry rather than an exception.
 */
internal suspend fun AIPModelImpl.initializeModel() {
  try {
    try {
      aipDBManager = AIPDBManager(rootStorageDir, this::addMessage)

      doResetAIPCoreModel()

      // Reads the flag from the current state, before the update below replaces it with the
      // database setting.
      if (aipModelState.value.geoRefAutomaticImport) {
        collectAuxModelMetadataFromServer()
      }

      // Messages from the update check are gathered first, then added as one batch.
      val testMessageList = mutableListOf<AIPModelMessage>()
      isDatabaseUpdateNecessary(messageList = testMessageList)
      addMessages(testMessageList)

      _aipModelState.update {
        it.copy(
          coreModelEnabled = false,
          lastRetrieved = Clock.System.now(),
          database = aipDBManager.rootReference,
          geoRefVfrNavEnabled = aipDBManager.useGeoRefVfrNav,
          geoRefSimpleVfrEnabled = aipDBManager.useGeoRefSimpleVfr,
          geoRefEsriImportEnabled = aipDBManager.useGeoRefEsri,
          geoRefTiffImportEnabled = aipDBManager.useGeoRefTiff,
          geoRefPdfImportEnabled = aipDBManager.useGeoRefPdf,
          geoRefMpCoPilotImportEnabled = aipDBManager.useGeoRefMpCoPilot,
          geoRefOverwriteOnImport = aipDBManager.useGeoRefOverwriteOnImport,
          geoRefAutomaticImport = aipDBManager.useGeoRefAutomaticImport,
          primaryDevice = aipDBManager.primaryDevice,
          language = aipDBManager.language,
          tripKitModelEnabled = false,
          aipModelSelection = AIPModelSelection()
        )
      }

      log.debug { "AIP model initialized." }
    }
    catch (e: Exception) {
      addMessage(AIPModelMessageType.ERROR, "Initialization", "Configuration of local AIP database failed.")
      log.error(e) { "Exception:" }
    }
  }
  finally {
    // Runs even when setup fails, so the core model always ends up disabled here.
    _aipModelState.update { it.copy(coreModelEnabled = false) }
  }
  // Built after the try block, so it is created even when initialization failed.
  aipTripKitInteractionModel = AIPTripKitInteractionModelImpl(
    aipModel = this,
    aipDBManager = aipDBManager,
    aipPageExporter = aipPageExporter
  )
  // Never returns: keeps forwarding geo reference update states
  _geoReferenceUpdateState.collect { geoReferenceUpdateState ->
    _aipModelState.update { it.copy(geoReferenceUpdateState = geoReferenceUpdateState) }
  }
}

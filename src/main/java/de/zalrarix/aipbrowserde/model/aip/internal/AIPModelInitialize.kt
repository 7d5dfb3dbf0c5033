/*
 * Creates the local database manager, resets the core model, optionally fetches auxiliary metadata
 * from the server, checks whether a database update is needed, and copies the manager's stored
 * settings into the observable model state. Setup failures become an error message and a log
 * entry, and the finally block clears the busy flag either way. Then a trip-kit interaction model
 * is built, and the function suspends collecting geo reference updates.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.model.aip.AIPModelMessage
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessageType
import de.zalrarix.aipbrowserde.model.aip.AIPModelSelection
import kotlinx.coroutines.flow.update
import kotlinx.datetime.Clock
import org.lighthousegames.logging.logging

private val log = logging()

internal suspend fun AIPModelImpl.initializeModel() {
  try {
    try {
      // The manager gets addMessage as a callback so that it can report into this model's message
      // list.
      aipDBManager = AIPDBManager(rootStorageDir, this::addMessage)

      doResetAIPCoreModel()

      // Reads the stored setting; the state takes it over only in the update below.
      if (aipDBManager.useGeoRefAutomaticImport) {
        collectAuxModelMetadataFromServer()
      }

      // Messages from the update check are gathered in a local list and then added in one call.
      val testMessageList = mutableListOf<AIPModelMessage>()
      isDatabaseUpdateNecessary(messages = testMessageList)
      addMessages(testMessageList)

      _aipModelState.update {
        it.copy(
          isUpdatingDatabase = false,
          lastStateUpdate = Clock.System.now(),
          rootReference = aipDBManager.rootReference,
          geoRefVfrNav = aipDBManager.useGeoRefVfrNav,
          geoRefSimpleVfr = aipDBManager.useGeoRefSimpleVfr,
          geoRefEsri = aipDBManager.useGeoRefEsri,
          geoRefTiff = aipDBManager.useGeoRefTiff,
          geoRefPdf = aipDBManager.useGeoRefPdf,
          geoRefMpCoPilot = aipDBManager.useGeoRefMpCoPilot,
          geoRefOverwriteOnImport = aipDBManager.useGeoRefOverwriteOnImport,
          geoRefAutomaticImport = aipDBManager.useGeoRefAutomaticImport,
          primaryDevice = aipDBManager.primaryDevice,
          language = aipDBManager.language,
          selection = AIPModelSelection()
        )
      }

      log.debug { "AIP model initialized." }
    }
    catch (e: Exception) {
      // The user sees only this generic text; the exception details go to the log.
      addMessage(AIPModelMessageType.ERROR, "Initialization", "Configuration of local AIP database failed.")
      log.error(e) { "Exception:" }
    }
  }
  finally {
    // Runs even when setup fails, so the busy flag always ends up cleared here.
    _aipModelState.update { it.copy(isUpdatingDatabase = false) }
  }
  aipTripKitInteractionModel = AIPTripKitInteractionModelImpl(
    aipCoreModel = this,
    aipDBManager = aipDBManager,
    aipPageExporter = aipPageExporter
  )
  // Never returns: keeps forwarding geo reference update states
  _geoReferenceUpdateState.collect(GeoReferenceUpdateCollector(this))
}

/*
 * Keeps the local store for a browsable AIP document tree of folders, pages and the references
 * that link them, plus images, page geo-references and key/value settings, in one SQLDelight
 * database. The constructor reads a JSON config file that records which schema version the
 * database file is at. It then creates or migrates the database and writes the current version
 * back to the property table and the config file. Queries run through `queries`, either directly
 * or inside transactions that take this manager as receiver. Import and resolve callbacks receive
 * wrapped insert methods of this class, so every row they write lands in the caller's transaction.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

import app.cash.sqldelight.db.SqlDriver
import de.zalrarix.aipbrowserde.AIPDatabase
import de.zalrarix.aipbrowserde.AIPDeprecatedHighResImage
import de.zalrarix.aipbrowserde.AIPFolder
import de.zalrarix.aipbrowserde.AIPGeoRefPointTuple
import de.zalrarix.aipbrowserde.AIPHighResImage
import de.zalrarix.aipbrowserde.AIPPage
import de.zalrarix.aipbrowserde.AIPPageGeoInfo
import de.zalrarix.aipbrowserde.AIPReference
import de.zalrarix.aipbrowserde.AIPThumbnailImage
import de.zalrarix.aipbrowserde.AipdeQueries
import de.zalrarix.aipbrowserde.GetAllGeoInfosWhichNeedUpdates
import de.zalrarix.aipbrowserde.model.aip.AIPConfig
import de.zalrarix.aipbrowserde.model.aip.AIPLang
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessageType
import de.zalrarix.aipbrowserde.model.aip.AIPPageGeoReference
import de.zalrarix.aipbrowserde.model.aip.GeoInfo
import de.zalrarix.aipbrowserde.model.aip.GeoRefPoint
import de.zalrarix.aipbrowserde.model.aip.PrimaryDevice
import de.zalrarix.aipbrowserde.model.databases.DatabaseDriverFactory
import de.zalrarix.system.StorageService
import kotlinx.collections.immutable.toPersistentList
import kotlinx.datetime.Instant
import kotlinx.datetime.toInstant
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okio.Path
import okio.Path.Companion.toPath
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.lighthousegames.logging.logging

private val log = logging()

internal class AIPDBManager(rootStorageDir: Path, addMessage: (AIPModelMessageType, String, String) -> Unit):
  KoinComponent {

  // Keys into the property table. Each one backs a property accessor or the stored schema version
  // further down.
  private val AIP_DATABASE_VERSION_KEY = "aipDatabaseVersion"
  private val AIP_LANGUAGE_KEY = "aipLanguage"
  private val AIP_LAST_TOC_RELOAD_KEY = "aipLastTocReload"
  private val AIP_VFR_LATEST_EFFECTIVE_ISO_DATE_KEY = "aipVfrLatestEffectiveIsoDate"
  private val AIP_IFR_LATEST_EFFECTIVE_ISO_DATE_KEY = "aipIfrLatestEffectiveIsoDate"
  private val AIP_GEOREF_VFRNAV_KEY = "aipGeoRefVfrNav"
  private val AIP_GEOREF_SIMPLEVFR_KEY = "aipGeoRefSimpleVfr"
  private val AIP_GEOREF_ESRI_KEY = "aipGeoRefEsri"
  private val AIP_GEOREF_TIFF_KEY = "aipGeoRefTiff"
  private val AIP_GEOREF_PDF_KEY = "aipGeoRefPdf"
  private val AIP_GEOREF_MPCOPILOT_KEY = "aipGeoRefMpCoPilot"
  private val AIP_GEOREF_OVERWRITE_ON_IMPORT_KEY = "aipGeoRefOverwriteOnImport"
  private val AIP_GEOREF_AUTOMATIC_IMPORT_KEY = "aipGeoRefAutomaticImport"
  private val PRIMARY_DEVICE_KEY = "primaryDevice"

  private val storageService: StorageService by inject()
  // Reading `storageService` here resolves the lazy Koin injection during construction, so
  // `StorageService` must be registered before this class is built.
  private val fileSystem = storageService.fileSystem
  private val databaseDriverFactory: DatabaseDriverFactory by inject()
  private val databaseDriver: SqlDriver
  private val database: AIPDatabase

  internal val queries: AipdeQueries
  // Every branch of `init` assigns this before it is read. After construction it always holds the
  // current schema version.
  private lateinit var config: AIPConfig
  // Pretty printing keeps the config file readable by hand. The same instance both decodes and
  // encodes it.
  private val jsonFormat = Json { prettyPrint = true }

  init {
    val dbFile = "$rootStorageDir/aipde.db"
    val dbFilePath = dbFile.toPath()
    val configFile = "$rootStorageDir/aipde-config.json"
    val configFilePath = configFile.toPath()

    // An unreadable configuration falls back to database version 1.
    if (fileSystem.exists(configFilePath)) {
      log.d { "Reading configuration from '$configFilePath'." }
      fileSystem.read(configFilePath) {
        config = try {
          jsonFormat.decodeFromString<AIPConfig>(readUtf8())
        } catch (e: Exception) {
          AIPConfig(1)
        }
      }
    } else {
      config = AIPConfig(1)
    }

    // The driver and queries exist before the schema is checked, because both `migrate` and
    // `create` need the driver.
    databaseDriver = databaseDriverFactory.createDatabaseDriver(dbFile)
    database = AIPDatabase(databaseDriver)
    queries = database.aipdeQueries

    if (fileSystem.exists(dbFilePath)) {
      // For example, a config that stores 3 against a schema version of 5 runs `migrate(driver, 3,
      // 5)`. A missing config counts as version 1, so an existing file then migrates from 1.
      if (config.localDatabaseVersion.toLong() == AIPDatabase.Schema.version) {
        log.d { "Using existing AIP database '$dbFilePath'." }
      } else {
        addMessage(AIPModelMessageType.INFO, "Initialization",
          "Migrate existing AIP database '$dbFilePath' from version ${config.localDatabaseVersion} to ${AIPDatabase.Schema.version}. This may take a minute or two. Please stand by.")
        AIPDatabase.Schema.migrate(databaseDriver, config.localDatabaseVersion.toLong(), AIPDatabase.Schema.version)
        addMessage(AIPModelMessageType.INFO, "Initialization",
          "Migration of existing AIP database '$dbFilePath' finished.")
      }
    } else {
      AIPDatabase.Schema.create(databaseDriver)
      log.d { "Created new AIP database '$dbFilePath'." }
    }

    // Both the property row and the config file are refreshed on every start, whether the database
    // was reused, migrated or newly created.
    queries.insertOrReplaceProperty(AIP_DATABASE_VERSION_KEY, AIPDatabase.Schema.version.toString())

    log.d { "Writing configuration to '$configFilePath'." }
    config = AIPConfig(AIPDatabase.Schema.version.toInt())
    fileSystem.write(configFilePath) {
      writeUtf8(jsonFormat.encodeToString(config))
    }
  }

  // Each access runs the query again and nothing is cached. The result is null when no root
  // reference is stored.
  val rootReference: AIPReference? get() = queries.getRootReference().executeAsOneOrNull()
  // Returns the effective date of the folder that the root reference points to, or null if there
  // is no root or no such folder.
  val effectiveIsoDateOfRootReference: String? get() = rootReference?.let { queries.getFolder(it.childId).executeAsOneOrNull()?.effectiveIsoDate }
  val allFolders: List<AIPFolder> get() = queries.getAllFolders().executeAsList()
  val allPages: List<AIPPage> get() = queries.getAllPages().executeAsList()
  val allReferences: List<AIPReference> get() = queries.getAllReferences().executeAsList()
  val allRotatedPages: List<AIPPage> get() = queries.getAllRotatedPages().executeAsList()
  val allPageGeoInfos: List<AIPPageGeoInfo> get() = queries.getAllPageGeoInfos().executeAsList()
  val allGeoInfosWhichNeedUpdates: List<GetAllGeoInfosWhichNeedUpdates> get() = queries.getAllGeoInfosWhichNeedUpdates().executeAsList()

  // Turns a geo-info row into the model type. Long columns are narrowed with `toInt`, which keeps
  // only the low 32 bits. One extra query per page loads its reference points.
  fun asAIPPageGeoReference(agi: AIPPageGeoInfo) =
    AIPPageGeoReference(
      agi.name,
      GeoInfo(
        agi.id,
        agi.effectiveIsoDate,
        agi.modifIsoDate,
        agi.checksumAlgorithm,
        agi.checksumHexValue,
        agi.invScale.toInt(),
        agi.rotationOffset.toInt(),
        agi.pageImgWidth.toInt(),
        agi.pageImgHeight.toInt(),
        agi.cropMinX.toInt(),
        agi.cropMinY.toInt(),
        agi.cropMaxX.toInt(),
        agi.cropMaxY.toInt(),
      ),
      geoRefPointTuples(agi.id).map { p -> GeoRefPoint (p.longitude, p.latitude, p.x, p.y) }.toPersistentList()
    )

  // A single transaction gives the info rows and their point queries a consistent view of the
  // data.
  val allAIPPageGeoReferences: List<AIPPageGeoReference> get() = runInsideTransactionWithResult {
    allPageGeoInfos.map { asAIPPageGeoReference(it) }
  }

  // Reads the stored date for the given type, VFR by default. The result is null until a date has
  // been stored.
  fun latestKnownEffectiveIsoDate(aipType: AIPType = AIPType.VFR) : String? = when (aipType) {
    AIPType.VFR -> latestEffectiveVfrIsoDate
    AIPType.IFR -> latestEffectiveIfrIsoDate
  }

  fun childReferencesOfFolder(folderId: String) = queries.getChildReferencesOfFolder(folderId).executeAsList()

  fun page(id: String): AIPPage? = queries.getPage(id).executeAsOneOrNull()
  fun updatePageRotation(rotationOffset: Int, id: String) {
    queries.updatePageRotation(rotationOffset.toLong(), id)
  }

  fun folderChildIdForChildIndex(folderId: String, childIndex: Int): String? = queries
    .getFolderChildIdForChildIndex(folderId, childIndex.toLong())
    .executeAsOneOrNull()

  fun thumbnailImage(id: String): AIPThumbnailImage? = queries.getThumbnailImage(id).executeAsOneOrNull()
  fun highResImage(id: String): AIPHighResImage? = queries.getHighResImage(id).executeAsOneOrNull()
  fun deprecatedHighResImage(id: String): AIPDeprecatedHighResImage? = queries.getDeprecatedHighResImage(id).executeAsOneOrNull()
  fun updateDeprecatedHighResImageOffset(xOffset: Int, yOffset: Int, id: String) {
    queries.updateDeprecatedHighResImageOffset(xOffset.toLong(), yOffset.toLong(), id)
  }

  fun pageGeoInfo(id: String): AIPPageGeoInfo? = queries.getPageGeoInfo(id).executeAsOneOrNull()
  fun pageGeoReference(id: String) = queries.getPageGeoInfo(id).executeAsOneOrNull()?.let { asAIPPageGeoReference(it) }
  fun geoRefPointTuples(permPageId: String): List<AIPGeoRefPointTuple> = queries.getGeoRefPointTuple(permPageId).executeAsList()

  // Returns null when no reference has this page index.
  fun referenceForPageIndex(pageIndex: Int): AIPReference? = queries.getReferenceForPageIndex(pageIndex.toLong()).executeAsOneOrNull()
  fun referenceForMaxPageIndex(): AIPReference? = queries.getReferenceForMaxPageIndex().executeAsOneOrNull()
  fun referencesForChildId(childId: String) = queries.getReferenceForChildId(childId).executeAsList()

  fun isFolderResolved(id: String) = queries.isFolderResolved(id).executeAsOne()
  fun updateFolderIsResolved(isResolved: Boolean, id: String) {
    queries.updateFolderIsResolved(isResolved, id)
  }

  // The result runs from the root to `reference`, both included. For example, for root → A → B →
  // page, the walk collects page, B, A and root, and the list is then reversed.
  fun pathToReference(reference: AIPReference): List<AIPReference> {

    val inversePathToReference = mutableListOf<AIPReference>()

    // Walks up from the reference to the root via the references pointing to each parent folder.
    queries.transaction {
      var currentReference: AIPReference? = reference
      while (currentReference != null) {
        inversePathToReference.add(currentReference)
        // When several references point to the same parent folder, the first one is followed. When
        // none does, the walk stops there.
        currentReference = currentReference.parentId?.let { referencesForChildId(it).firstOrNull() }
      }
    }

    return inversePathToReference.reversed()
  }

  // Descends through the first child of each folder until it reaches a page. A null argument
  // starts at the root. Every folder on the way must exist and have at least one child reference,
  // because `executeAsOne` and `first()` throw otherwise.
  fun closestPageReference(reference: AIPReference?): AIPReference? = when {
    reference == null -> rootReference?.let { closestPageReference(it) }
    reference.isFolder -> closestPageReference(queries.getFolder(reference.childId).executeAsOne().let { childReferencesOfFolder(it.id).first() })
    else -> reference
  }

  // Returns a reference only when the title leads to a single page. No match gives null, and one
  // match is returned as is. With several matches, any folder among them or two different
  // `childId`s gives null. Two references that both point to page "p1" return the first of them.
  fun referenceForTitle(title: String): AIPReference? = queries
    .getReferencesForTitle(title, title)
    .executeAsList()
    .let {
      when {
        it.size == 0 -> {
          null
        }
        it.size == 1 -> {
          it[0]
        }
        else -> {
          var validReference: AIPReference? = null
          var childId: String? = null
          for (reference in it) {
            // This `return` leaves `referenceForTitle` itself, not only the `let` block.
            if (reference.isFolder) return null
            if (childId == null) {
              childId = reference.childId
              validReference = reference
            } else if (childId != reference.childId) {
              return null
            }
          }
          validReference
        }
      }
    }

  // A blank pattern gives an empty list without running a query. Otherwise the pattern is wrapped
  // in `%` wildcards, and the query follows the stored `language`: DE or, for any other value, EN.
  fun referencesForPattern(pattern: String, maxNumReferences: Int, selectOnlyAerodromePages: Boolean) : List<AIPReference> {
    if (pattern.isNotBlank()) {
      val allReferences = when (language) {
        AIPLang.DE -> queries.getReferencesForPatternDE("%$pattern%", 99).executeAsList()
        else -> queries.getReferencesForPatternEN("%$pattern%", 99).executeAsList()
      }
      if (selectOnlyAerodromePages) {
        val filteredReferences = mutableListOf<AIPReference>()
        for (r in allReferences) {
          if (!r.isFolder) {
            // `path[0]` is the root, so `path[1]` is the top-level section. A page qualifies when
            // it sits under the section titled "AD Aerodromes" and the path has at least five
            // entries. The filter runs before `take`, so the limit counts only pages that pass.
            val path = pathToReference(r)
            if (path.size > 4 && path[1].title_en == "AD Aerodromes") {
              filteredReferences.add(r)
            }
          }
        }
        return filteredReferences.take(maxNumReferences)
      } else {
        return allReferences.take(maxNumReferences)
      }
    } else {
      return emptyList()
    }
  }

  // Visits the tree depth-first in pre-order, starting at the root. Nothing is visited when there
  // is no root reference.
  fun visitAllReferences(visitor: (AIPReference, List<AIPReference>) -> Unit) {

    rootReference?.let {
      doVisitAllReferences(it, mutableListOf(), visitor)
    }

  }

  // The visitor receives the shared, mutable path list, ending with the current reference. A
  // visitor that keeps the path must copy it, because the list changes as the walk goes on.
  private fun doVisitAllReferences(reference: AIPReference, pathToReference: MutableList<AIPReference>, visitor: (AIPReference, List<AIPReference>) -> Unit) {

    pathToReference.add(reference)
    visitor(reference, pathToReference)

    if (reference.isFolder) {
      queries.getChildReferencesOfFolder(reference.childId).executeAsList().forEach { childReference ->
        doVisitAllReferences(childReference, pathToReference, visitor)
      }
    }

    // Popping the current entry restores the path before the next sibling is visited.
    pathToReference.removeLast()
  }

  // Clears the document tree, thumbnails and current links in one transaction. High-res images,
  // geo infos and properties are left as they are.
  fun purgeAIPCoreModel() {
    queries.transaction {
      queries.deleteAllReferences()
      queries.deleteAllFolders()
      queries.deleteAllPages()
      queries.deleteAllThumbnailImages()
      queries.deleteAllCurrentLinks()
    }
  }

  fun purgeAIPGeoInfos() {
    queries.transaction {
      queries.deleteAllPageGeoInfos()
      queries.deleteAllGeoRefPointTuples()
    }
  }

  // Marks every folder unresolved and drops links and thumbnails. It then stores `vfrEntryURL` as
  // the current link for the folder that the root points to, so resolution can begin again from
  // there.
  fun resetLinkResolution() {
    queries.transaction {
      queries.resetAllFolderIsResolved()
      queries.deleteAllCurrentLinks()
      queries.deleteAllThumbnailImages()
      rootReference?.let {
        it.childId?.let {  childId ->
          queries.insertOrReplaceCurrentLink(childId, vfrEntryURL)
        }
      }
    }
  }

  // The whole import runs in one transaction, so an exception thrown by the callback rolls back
  // every insert. The callback's String result is discarded.
  fun collectAIPCoreModelFromOrigin(
    resolveAllFolders: (String, InsertOrReplaceFolder, InsertOrReplacePage, InsertOrReplaceReference, ImportProgress, Boolean) -> String,
    importProgress: ImportProgress
  ) {
    runInsideTransaction {
      resolveAllFolders(
        vfrEntryURL,
        InsertOrReplaceFolder(this::insertOrReplaceFolder),
        InsertOrReplacePage(this::insertOrReplacePage),
        InsertOrReplaceReference(this::insertOrReplaceReference),
        importProgress,
        false
      )
    }
  }

  fun resolveFolder(
    id: String,
    resolveFolderLinksAndThumbnails: (String, InsertOrReplaceCurrentLink, InsertOrReplaceThumbnailImage, GetFolderChildIdForChildIndex) -> Unit
  ) {
    // The folder is flagged resolved only after the callback finishes, inside the same
    // transaction. A failing callback therefore leaves the flag unset.
    runInsideTransaction {
      resolveFolderLinksAndThumbnails(
        id,
        InsertOrReplaceCurrentLink(this::insertOrReplaceCurrentLink),
        InsertOrReplaceThumbnailImage(this::insertOrReplaceThumbnailImage),
        GetFolderChildIdForChildIndex(this::folderChildIdForChildIndex)
      )
      updateFolderIsResolved(true, id)
    }
  }

  fun resolvePage(id: String, resolvePage: (String, InsertOrReplacePage, Int) -> Unit, rotationOffset: Int) {
    runInsideTransaction {
      resolvePage(id, InsertOrReplacePage(this::insertOrReplacePage), rotationOffset)
    }
  }

  // A stored current link wins. Without one, the link comes from `resolveAbsolutePermaLink(id)`.
  fun currentLinkForId(id: String): String = queries.getCurrentLinkForId(id).executeAsOneOrNull()?.currentLink ?: resolveAbsolutePermaLink(id)

  // Replaces the page's geo-reference. The old info and its points are deleted first, so no stale
  // points remain. Passing null only deletes.
  fun setGeoReferenceOfPage(pagePermId: String, geoReference: AIPPageGeoReference?) {
    runInsideTransaction {
      deletePageGeoInfo(pagePermId)
      geoReference?.let { geoRef ->
        val info = geoRef.info
        queries.insertOrReplacePageGeoInfo(
          pagePermId,
          geoRef.name,
          info.effectiveIsoDate,
          info.modifIsoDate,
          info.checksumAlgorithm,
          info.checksumHexValue,
          info.invScale.toLong(),
          info.rotationOffset.toLong(),
          info.pageImgWidth.toLong(),
          info.pageImgHeight.toLong(),
          info.cropMinX.toLong(),
          info.cropMinY.toLong(),
          info.cropMaxX.toLong(),
          info.cropMaxY.toLong(),
        )
        geoRef.refPoints.forEach { p ->
          queries.insertOrReplaceGeoRefPointTuple(null, pagePermId, p.longitude, p.latitude, p.x, p.y)
        }
      }
    }
  }

  // The block runs with this manager as receiver, so it can call the insert and delete helpers
  // directly inside the transaction.
  fun runInsideTransaction(run: AIPDBManager.() -> Unit) {
    queries.transaction {
      run(this@AIPDBManager)
    }
  }

  // Same as `runInsideTransaction`, but the block's value is returned once the transaction
  // completes.
  fun <R> runInsideTransactionWithResult(run: AIPDBManager.() -> R): R = queries.transactionWithResult {
    return@transactionWithResult run(this@AIPDBManager)
  }

  fun deleteAllProperties() {
    queries.deleteAllProperties()
  }
  fun deleteAllFolders() {
    queries.deleteAllFolders()
  }
  fun deleteAllPages() {
    queries.deleteAllPages()
  }
  fun deleteAllThumbnailImages() {
    queries.deleteAllThumbnailImages()
  }
  fun deleteAllHighResImages() {
    queries.deleteAllHighResImages()
  }
  fun deleteAllDeprecatedHighResImages() {
    queries.deleteAllDeprecatedHighResImages()
  }
  fun deleteAllReferences() {
    queries.deleteAllReferences()
  }
  fun deleteAllCurrentLinks() {
    queries.deleteAllCurrentLinks()
  }
  fun deleteAllPageGeoInfos() {
    queries.deleteAllPageGeoInfos()
  }
  fun deleteAllGeoRefPointTuples() {
    queries.deleteAllGeoRefPointTuples()
  }
  fun insertOrReplaceFolder(id: String, parentId: String?, effectiveIsoDate: String, isResolved: Boolean) {
    queries.insertOrReplaceFolder(id, parentId, effectiveIsoDate, isResolved)
  }
  fun insertOrReplacePage(id: String, effectiveIsoDate: String, modifIsoDate: String, headline: String, rotationOffset: Int) {
    queries.insertOrReplacePage(id, effectiveIsoDate, modifIsoDate, headline, rotationOffset.toLong())
  }
  fun insertOrReplaceThumbnailImage(id: String, imgSize: Int?, image: ByteArray?) {
    queries.insertOrReplaceThumbnailImage(id, imgSize?.toLong(), image)
  }
  fun insertOrReplaceHighResImage(id: String, effectiveIsoDate: String, modifIsoDate: String, imgSize: Int?, image: ByteArray?) {
    queries.insertOrReplaceHighResImage(id, effectiveIsoDate, modifIsoDate, imgSize?.toLong(), image)
  }
  fun insertOrReplaceDeprecatedHighResImage(id: String, effectiveIsoDate: String, modifIsoDate: String, imgSize: Int?, image: ByteArray?) {
    queries.insertOrReplaceDeprecatedHighResImage(id, effectiveIsoDate, modifIsoDate, imgSize?.toLong(), image)
  }
  fun insertOrReplaceReference(refId: String, parentId: String?, childId: String, childIndex: Int, title_de: String, title_en: String, isFolder: Boolean, pageIndex: Int?) {
    queries.insertOrReplaceReference(refId, parentId, childId, childIndex.toLong(), title_de, title_en, isFolder, pageIndex?.toLong())
  }
  fun insertOrReplaceCurrentLink(id: String, currentLink: String) {
    queries.insertOrReplaceCurrentLink(id, currentLink)
  }
  fun deleteHighResImage(id: String) {
    queries.deleteHighResImage(id)
  }
  // Removes the info row and its reference points together, so no points are left for a missing
  // info.
  fun deletePageGeoInfo(id: String) {
    queries.deletePageGeoInfo(id)
    queries.deletePageGeoRefPointTuples(id)
  }
  // Sets every stored geo info to the latest VFR date. The result is null, and nothing is updated,
  // when no VFR date is stored.
  fun updateAllPageGeoInfoEffectiveIsoDate(): Unit? =
    latestEffectiveVfrIsoDate?.let {
      queries.updateAllPageGeoInfoEffectiveIsoDate(it)
    }

  // Stored as the `Instant` ISO-8601 string and parsed back with `toInstant`. Setting null stores
  // a null value.
  var lastTOCReload: Instant?
    get() = queries.getProperty(AIP_LAST_TOC_RELOAD_KEY).executeAsOneOrNull()?.stringValue?.toInstant()
    set(value) {
      queries.insertOrReplaceProperty(AIP_LAST_TOC_RELOAD_KEY, value?.toString())
    }

  // Defaults to POINTER when the property is missing. `valueOf` throws for a stored string that
  // matches no constant.
  var primaryDevice: PrimaryDevice
    get() = PrimaryDevice.valueOf(queries.getProperty(PRIMARY_DEVICE_KEY).executeAsOneOrNull()?.stringValue ?: PrimaryDevice.POINTER.toString())
    set(value) {
      queries.insertOrReplaceProperty(PRIMARY_DEVICE_KEY, value.toString())
    }

  // Defaults to EN when the property is missing. `referencesForPattern` uses this value to pick
  // the query.
  var language: AIPLang
    get() = AIPLang.valueOf(queries.getProperty(AIP_LANGUAGE_KEY).executeAsOneOrNull()?.stringValue ?: AIPLang.EN.toString())
    set(value) {
      queries.insertOrReplaceProperty(AIP_LANGUAGE_KEY, value.toString())
    }

  // A missing property reads as true here. The geo-ref flags below without `?: true` read as
  // false, because `toBoolean` on null is false.
  var useGeoRefVfrNav: Boolean
    get() = queries.getProperty(AIP_GEOREF_VFRNAV_KEY).executeAsOneOrNull()?.stringValue?.let { it.toBoolean() } ?: true
    set(value) {
      queries.insertOrReplaceProperty(AIP_GEOREF_VFRNAV_KEY, value.toString())
    }

  // Any stored text other than "true" (ignoring case) reads as false.
  var useGeoRefSimpleVfr: Boolean
    get() = queries.getProperty(AIP_GEOREF_SIMPLEVFR_KEY).executeAsOneOrNull()?.stringValue.toBoolean()
    set(value) {
      queries.insertOrReplaceProperty(AIP_GEOREF_SIMPLEVFR_KEY, value.toString())
    }

  var useGeoRefEsri: Boolean
    get() = queries.getProperty(AIP_GEOREF_ESRI_KEY).executeAsOneOrNull()?.stringValue.toBoolean()
    set(value) {
      queries.insertOrReplaceProperty(AIP_GEOREF_ESRI_KEY, value.toString())
    }

  var useGeoRefTiff: Boolean
    get() = queries.getProperty(AIP_GEOREF_TIFF_KEY).executeAsOneOrNull()?.stringValue.toBoolean()
    set(value) {
      queries.insertOrReplaceProperty(AIP_GEOREF_TIFF_KEY, value.toString())
    }

  var useGeoRefPdf: Boolean
    get() = queries.getProperty(AIP_GEOREF_PDF_KEY).executeAsOneOrNull()?.stringValue.toBoolean()
    set(value) {
      queries.insertOrReplaceProperty(AIP_GEOREF_PDF_KEY, value.toString())
    }

  var useGeoRefMpCoPilot: Boolean
    get() = queries.getProperty(AIP_GEOREF_MPCOPILOT_KEY).executeAsOneOrNull()?.stringValue.toBoolean()
    set(value) {
      queries.insertOrReplaceProperty(AIP_GEOREF_MPCOPILOT_KEY, value.toString())
    }

  // Like `useGeoRefVfrNav`, this defaults to true when the property is missing.
  var useGeoRefOverwriteOnImport: Boolean
    get() = queries.getProperty(AIP_GEOREF_OVERWRITE_ON_IMPORT_KEY).executeAsOneOrNull()?.stringValue?.let { it.toBoolean() } ?: true
    set(value) {
      queries.insertOrReplaceProperty(AIP_GEOREF_OVERWRITE_ON_IMPORT_KEY, value.toString())
    }

  // Also defaults to true when the property is missing.
  var useGeoRefAutomaticImport: Boolean
    get() = queries.getProperty(AIP_GEOREF_AUTOMATIC_IMPORT_KEY).executeAsOneOrNull()?.stringValue?.let { it.toBoolean() } ?: true
    set(value) {
      queries.insertOrReplaceProperty(AIP_GEOREF_AUTOMATIC_IMPORT_KEY, value.toString())
    }

  // Used by `updateAllPageGeoInfoEffectiveIsoDate` and by the VFR case of
  // `latestKnownEffectiveIsoDate`.
  var latestEffectiveVfrIsoDate: String?
    get() = queries.getProperty(AIP_VFR_LATEST_EFFECTIVE_ISO_DATE_KEY).executeAsOneOrNull()?.stringValue
    set(value) {
      queries.insertOrReplaceProperty(AIP_VFR_LATEST_EFFECTIVE_ISO_DATE_KEY, value)
    }

  var latestEffectiveIfrIsoDate: String?
    get() = queries.getProperty(AIP_IFR_LATEST_EFFECTIVE_ISO_DATE_KEY).executeAsOneOrNull()?.stringValue
    set(value) {
      queries.insertOrReplaceProperty(AIP_IFR_LATEST_EFFECTIVE_ISO_DATE_KEY, value)
    }

  // Closing the driver ends use of `queries`. Any call made after `dispose` goes to a closed
  // driver.
  fun dispose() {
    databaseDriver.close()
  }
}

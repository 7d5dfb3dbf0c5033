/*
 * Builds an FFCP trip-kit: a container folder named after the trip-kit, holding byop, layers and
 * navdata subfolders, a GeoJSON coverage layer and a manifest, which is then zipped unless the
 * config says otherwise. The public exportTripKit only checks that charts or pages are configured.
 * It then hands off to the private overload, which validates the export directory and the
 * container name, cleans the container and creates the folders. Next it writes pages as PDFs,
 * selects charts by scale and by intersection with the covered area, and finishes with the layer,
 * the manifest and the ZIP. Failures are reported as messages on the interaction model instead of
 * being thrown, and the caller gets progress updates through the progress callback.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

import de.zalrarix.aipbrowserde.model.aip.AIPModelMessage
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessageType
import de.zalrarix.aipbrowserde.model.aip.TripKitConfig
import de.zalrarix.aipbrowserde.model.aip.title
import de.zalrarix.core.files.startsWith
import de.zalrarix.core.files.zipDirectory
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okio.FileSystem
import okio.Path
import okio.buffer
import okio.use
import org.koin.core.component.KoinComponent
import org.locationtech.jts.io.geojson.OrientationTransformer

internal class AIPTripKitExporterFFCP(
    aipTripKitInteractionModel: AIPTripKitInteractionModel,
    defaultExportDir: Path,
    fileSystem: FileSystem
) : AIPTripKitExporter(aipTripKitInteractionModel, defaultExportDir, fileSystem), KoinComponent {

    /**
     * Only name and organizationName are set when the manifest is written. The other fields stay
     * null and are left out of the JSON because the encoder has explicitNulls disabled.
     */
    @Serializable
    private data class FFCPManifest(
        val name: String,
        val abbreviation: String? = null,
        val version: String? = null,
        val expirationDate: String? = null,
        val effectiveDate: String? = null,
        val organizationName: String
    )

    /**
     * Used only to encode the manifest, so prettyPrint gives the manifest its indentation. The
     * lenient decoding flags have no effect on encoding.
     */
    private val jsonFormat = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
        coerceInputValues = true
        explicitNulls = false
    }

    /**
     * The pages and charts names are only passed to cleanContainerPath. The byop, layers and
     * navdata names become subfolders of the container.
     */
    private val nativePagesDirName = "pages"
    private val nativeChartsDirName = "charts"
    private val byopDirName = "byop"
    private val layersDirName = "layers"
    private val navDataDirName = "navdata"

    /**
     * Does nothing except write a debug log when the config has neither charts nor pages.
     * Otherwise it exports under the config's name.
     */
    fun exportTripKit(
        tripKitConfig: TripKitConfig,
        progress: (Int, String) -> Unit
    ) {
        if (tripKitConfig.charts == null && tripKitConfig.pages == null) {
            log.debug { "No charts or pages configuration specified." }
        } else {
            val tripKitName = tripKitConfig.name

            exportTripKit(tripKitName, tripKitConfig, progress)
        }
    }

    /**
     * Any exception inside the try block ends the export with an error message. Files written up
     * to that point stay on disk.
     */
    private fun exportTripKit(
        name: String,
        tripKitConfig: TripKitConfig,
        progress: (Int, String) -> Unit
    ) {
        val interactionModel = aipTripKitInteractionModel

        val exportDirPath = getExportDirPath(tripKitConfig.exportDir)

        try {
            // The export directory must already exist; it is never created here. The check comes
            // first, so nothing is written into a missing location.
            if (!fileSystem.exists(exportDirPath)) {
                interactionModel.addMessage(
                    AIPModelMessageType.ERROR,
                    "Trip-Kit export",
                    "No export directory exists at<br><i>'${exportDirPath}'</i>."
                )
                return
            }

            // The container name is the sanitized trip-kit name. If sanitizing leaves it blank,
            // the export stops before any file is touched.
            val containerName = sanitizeAsFilename(name)

            if (containerName.isBlank()) {
                interactionModel.addMessage(
                    AIPModelMessageType.ERROR,
                    "Trip-Kit export",
                    "No valid container name specified."
                )
                return
            }

            val containerPath = exportDirPath.resolve(containerName)

            // The export stops if the resolved container path does not lie under the export
            // directory. This keeps the cleanup and the writes below inside that directory.
            if (!containerPath.startsWith(exportDirPath)) {
                interactionModel.addMessage(
                    AIPModelMessageType.ERROR,
                    "Trip-Kit export",
                    "The specified container is not inside the export directory."
                )
                return
            }

            // Clears earlier output in the container before new files are written, so results from
            // a previous run do not mix with this one.
            cleanContainerPath(
                containerPath,
                tripKitConfig,
                nativePagesDirName,
                nativeChartsDirName
            )

            // The archive sits next to the container as "<container>.zip". Any existing archive is
            // deleted even when noZIP is set, so an older ZIP never outlives a new export.
            val zipFilePath = exportDirPath.resolve("${containerName}.zip")

            if (fileSystem.exists(zipFilePath)) {
                fileSystem.delete(zipFilePath)
            }

            // createDirectories succeeds when the folder already exists, so repeated exports reuse
            // the same layout.
            val byopDirPath = containerPath.resolve(byopDirName).apply {
                fileSystem.createDirectories(this)
            }

            val layersPath = containerPath.resolve(layersDirName).apply {
                fileSystem.createDirectories(this)
            }

            val navDataDirPath = containerPath.resolve(navDataDirName).apply {
                fileSystem.createDirectories(this)
            }

            if (tripKitConfig.pages != null) {
                val pageReferences = getAllPageReferences(tripKitConfig)
                // A running index passed to every PDF export, counting all pages of both kinds in
                // order.
                var pageCounter = 0

                // Only a warning: pages are still exported one PDF per page reference.
                if (tripKitConfig.pages.asSingleFile) {
                    interactionModel.addMessage(
                        AIPModelMessageType.WARNING,
                        "Trip-Kit export",
                        "Option 'pages.asSingleFile' is invalid for this type of trip-kit."
                    )
                }

                // Each file name comes from the page title in the interaction model's language,
                // sanitized for the file system.
                pageReferences.forEach { pageReference ->
                    val pageReferenceFileName = pageReference
                        .let { it.title(interactionModel.language) }
                        .let { sanitizeAsFilename(it) }

                    // Aerodrome pages go to byop under the FFCP pattern ICAO_Category_Name. For
                    // example, code "EDXX" and base name "Sample" give "EDXX_Airport_Sample".
                    if (interactionModel.isAerodromeReference(pageReference)) {
                        val icaoExtracts = getAerodromeFolderICAOExtracts(pageReferenceFileName)

                        val ffcpCategory = "Airport"

                        val exportFileName =
                            "${icaoExtracts.icaoCode}_${ffcpCategory}_${icaoExtracts.icaoBaseName}"

                        interactionModel.exportPagesAsPDF(
                            exportFileName,
                            byopDirPath.toString(),
                            listOf(pageReference),
                            pageCounter++,
                            progress = progress
                        )

                        // The warning follows the export, so the PDF is written even when the ICAO
                        // code had to be generated.
                        if (icaoExtracts.isArtificial) {
                            interactionModel.addMessage(
                                AIPModelMessageType.WARNING,
                                "Trip-Kit export",
                                "Artificial ICAO code '${icaoExtracts.icaoCode}' generated for aerodrome '${icaoExtracts.icaoBaseName}'."
                            )
                        }
                    } else {
                        // Non-aerodrome pages are written to navdata under their sanitized title.
                        interactionModel.exportPagesAsPDF(
                            pageReferenceFileName,
                            navDataDirPath.toString(),
                            listOf(pageReference),
                            pageCounter++,
                            progress = progress
                        )
                    }
                }
            }

            if (tripKitConfig.charts != null) {
                // A wrong image format only produces a warning. Charts are always exported as
                // GeoPDF, as fixed on the next lines.
                if (tripKitConfig.charts.imageFormat != GeoRefType.GeoPdf.imageFormat) {
                    interactionModel.addMessage(
                        AIPModelMessageType.WARNING,
                        "Trip-Kit export",
                        "Option 'charts.imageFormat' is invalid for this type of trip-kit. Must be 'pdf'"
                    )
                }

                val geoRefType = GeoRefType.GeoPdf

                val coveredChartsArea = tripKitConfig.charts.coveredArea

                // The bounding box fetches candidate charts cheaply. The exact polygon is kept for
                // the intersection test below, which narrows the candidates.
                val coveredChartsAreaPolygon = coveredAreaBoundary(coveredChartsArea)
                val coveredChartsAreaGeoBounds = coveredChartsAreaPolygon.toGeoBounds()

                val geoReferences = interactionModel.pageGeoReferences(coveredChartsAreaGeoBounds)

                // These three counts show how many charts each filter stage removed. They are only
                // used in the debug log at the end.
                val allAvailableChartsCounter = geoReferences.size
                var chartsWithinScaleRangeCounter = 0
                var selectedChartsCounter = 0

                val coveredChartsAreaFeatures = mutableListOf<Feature>()

                // The covered area is the first feature in the layer. Rings are turned
                // counter-clockwise to match the GeoJSON winding rule for exterior rings.
                coveredChartsAreaFeatures.add(
                    Feature(
                        geometry = OrientationTransformer.transformCCW(coveredChartsAreaPolygon),
                        id = "GeoChartsAreaBoundary",
                        properties = mapOf(
                            "name" to "GeoChartsAreaBoundary"
                        )
                    )
                )

                geoReferences.forEach { geoReference ->
                    val geoReferenceInfo = geoReference.info

                    // The bounds are inclusive. With min 100000 and max 500000, a 1:250000 chart
                    // passes, while a 1:50000 chart is skipped and not counted.
                    if (geoReferenceInfo.invScale.toDouble() !in tripKitConfig.charts.minInvScale .. tripKitConfig.charts.maxInvScale) {
                        return@forEach
                    }

                    chartsWithinScaleRangeCounter++

                    val geoChartAreaPolygon = createGeoChartAreaBoundary(geoReference)

                    // Only charts whose outline overlaps the covered polygon are selected. The
                    // progress count rises by one per selected chart.
                    if (coveredChartsAreaPolygon.intersects(geoChartAreaPolygon)) {
                        selectedChartsCounter++

                        progress(selectedChartsCounter, "Exporting chart for '${geoReference.name}'")

                        // The outline is added before the image lookup, so a selected chart
                        // without an image still appears in the layer.
                        coveredChartsAreaFeatures.add(
                            Feature(
                                geometry = OrientationTransformer.transformCCW(geoChartAreaPolygon),
                                id = geoReferenceInfo.permPageId,
                                properties = geoChartAreaProperties(geoReference)
                            )
                        )

                        // When no image is found for the permanent page id, the chart is skipped
                        // without a message.
                        interactionModel.pageImage(geoReferenceInfo.permPageId)?.let { geoReferencedChartImage ->
                            val geoReferenceName = sanitizeAsFilename(geoReference.name)

                            val ffcpCategory = "Visual"

                            // Chart names follow the same ICAO_Category_Name pattern as aerodrome
                            // pages, with the category "Visual", and go into byop beside them.
                            val icaoExtracts = getAerodromePageICAOExtracts(geoReferenceName)

                            val exportFileName =
                                "${icaoExtracts.icaoCode}_${ffcpCategory}_${icaoExtracts.icaoBaseName}"

                            // The export reports its problems through this list. They are then
                            // passed on to the interaction model in one call.
                            val errors = mutableListOf<AIPModelMessage>()

                            interactionModel.exportCroppedGeoreferencedPageImage(
                                exportFileName,
                                byopDirPath,
                                geoReferencedChartImage,
                                geoReference,
                                geoRefType,
                                errors
                            )

                            interactionModel.addMessages(errors)
                        }
                    }
                }

                // Written once, after all charts, so it holds the area boundary plus every
                // selected chart outline.
                val coveredChartsAreaFile = layersPath.resolve("covered_charts_area.geojson")

                fileSystem.sink(coveredChartsAreaFile).buffer().use {
                    it.writeUtf8(
                        GeoJsonFeatureCollectionWriter().write(coveredChartsAreaFeatures)
                    )
                }

                log.debug {
                    buildString {
                        appendLine()
                        appendLine("Number of available charts: $allAvailableChartsCounter")
                        appendLine("Number of charts within scale range: $chartsWithinScaleRangeCounter")
                        append("Number of selected charts within scale range and route boundary: $selectedChartsCounter.")
                    }
                }
            }

            // The manifest is always written at the container root, whatever was exported.
            val manifestFile = containerPath.resolve("manifest.json")

            fileSystem.sink(manifestFile).buffer().use {
                it.writeUtf8(
                    jsonFormat.encodeToString(
                        FFCPManifest(
                            name = name,
                            organizationName = "AIP Browser DE"
                        )
                    )
                )
            }

            // With noZIP the folder itself is the result. Otherwise the folder stays on disk and
            // the archive is created beside it.
            if (tripKitConfig.noZIP) {
                progress(0, "The selected charts and pages where exported to: '${containerPath}'.")
            } else {
                progress(0, "Creating ZIP file ...")

                // With withParent set, the archive entries sit under a top-level folder named after
                // the container.
                fileSystem.zipDirectory(containerPath, zipFilePath, withParent = true)

                progress(0, "The selected charts and pages where exported to: '${zipFilePath}'.")
            }
        } catch (e: Exception) {
            // The exception message, when present, is appended on its own line after the export
            // directory.
            interactionModel.addMessage(
                AIPModelMessageType.ERROR,
                "Trip-Kit export",
                "Could not export trip-kit to '<i>${exportDirPath}</i>'." + e.message?.let { "<br>$it" }.orEmpty()
            )

            log.error(e) { "Exception:" }
        }
    }
}

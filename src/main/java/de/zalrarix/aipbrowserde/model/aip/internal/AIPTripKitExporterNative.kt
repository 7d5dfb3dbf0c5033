/*
 * Builds a trip-kit: a container folder under the export directory that holds page PDFs, cropped
 * georeferenced chart images and JSON/GeoJSON table-of-contents files, and then optionally zips
 * it. The public exportTripKit only checks that pages or charts are configured and hands over to
 * the private overload. The private overload validates the export directory and container name,
 * cleans the container and removes an old archive. It then exports pages, then charts, writes
 * toc.json last and finally zips or reports the folder. Failures reach the user as messages on the
 * interaction model, and every toc file is encoded with the one shared Json setup and fixed
 * version strings.
 */
package de.zalrarix.aipbrowserde.model.aip.internal

import com.raedghazal.kotlinx_datetime_ext.now

import de.zalrarix.aipbrowserde.model.aip.AIPModelMessage
import de.zalrarix.aipbrowserde.model.aip.AIPModelMessageType
import de.zalrarix.aipbrowserde.model.aip.ChartMetadata
import de.zalrarix.aipbrowserde.model.aip.ChartsToc
import de.zalrarix.aipbrowserde.model.aip.MpCoPilotImageConfig
import de.zalrarix.aipbrowserde.model.aip.MpCoPilotImageSourceConfig
import de.zalrarix.aipbrowserde.model.aip.PagesToc
import de.zalrarix.aipbrowserde.model.aip.Toc
import de.zalrarix.aipbrowserde.model.aip.TripKitConfig
import de.zalrarix.aipbrowserde.model.aip.title
import de.zalrarix.core.files.startsWith
import de.zalrarix.core.files.zipDirectory

import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDate
import kotlinx.serialization.json.Json

import net.swiftzer.semver.SemVer

import okio.buffer
import okio.FileSystem
import okio.Path

import org.locationtech.jts.io.geojson.OrientationTransformer
import org.koin.core.component.KoinComponent

/**
 * Hands all three constructor arguments to AIPTripKitExporter without keeping them as properties,
 * so the aipTripKitInteractionModel and fileSystem read in the export method are not declared in
 * this class.
 */
internal class AIPTripKitExporterNative(
    aipTripKitInteractionModel: AIPTripKitInteractionModel,
    defaultExportDir: Path,
    fileSystem: FileSystem,
) : AIPTripKitExporter(aipTripKitInteractionModel, defaultExportDir, fileSystem), KoinComponent {

    // kotlinx.serialization.json object with the json-parser configuration
    private val jsonFormat = Json {
        // Indents every toc file written below, which keeps them readable by hand.
        prettyPrint = true
        // Only takes effect when decoding; the code here only encodes with this format.
        ignoreUnknownKeys = true
        // Like ignoreUnknownKeys, this only affects decoding.
        coerceInputValues = true
        // Properties whose value is null are left out of the encoded JSON instead of being written
        // as null.
        explicitNulls = false
    }

    // Version of the TripKit toc json-file structure.
    private val tripKitTocVersion = SemVer.parse("1.0.0")
    // Version of the TripKit charts toc json-file structure.
    private val tripKitChartsTocVersion = SemVer.parse("1.0.0")
    // Version of the TripKit pages toc json-file structure.
    private val tripKitPagesTocVersion = SemVer.parse("1.0.0")

    // Subdirectory name inside the container for pages
    private val pagesDirName = "pages"
    // Subdirectory name inside the container for charts
    private val chartsDirName = "charts"

    /**
     * Exports a trip-kit to the specified top container directory.
     * Two directories are created for charts and pages.
     * @param tripKitConfig Trip-kit export-configuration.
     * @param progress Lambda to invoke progress updates.
     */
    fun exportTripKit(
        tripKitConfig: TripKitConfig,
        progress: ( value: Int, infoText: String ) -> Unit,
    ) {
        // With neither section configured, nothing is written, no directory is touched and the
        // user gets no message; only a debug line is logged.
        if( ( tripKitConfig.charts == null ) && ( tripKitConfig.pages == null ) ) {
            log.debug { "No charts or pages configuration specified." }
        } else {
            // The name and description are passed on separately because the final toc.json records
            // them next to the version and creation time.
            exportTripKit(
                routeName = tripKitConfig.name,
                routeDescription = tripKitConfig.description,
                tripKitConfig = tripKitConfig,
                progress = progress,
            )
        }
    }


    /**
     * Exports a trip-kit to the specified top container directory.
     * Two directories are created for charts and pages.
     * @param routeName Name of the planned route.
     * @param routeDescription Description of the planned route.
     * @param tripKitConfig Trip-kit export-configuration.
     * @param progress Lambda to invoke progress updates.
     */
    private fun exportTripKit(
        routeName: String,
        routeDescription: String,
        tripKitConfig: TripKitConfig,
        progress: ( value: Int, infoText: String ) -> Unit,
    ) {

        // Inside this block, unqualified calls such as addMessage are looked up on the interaction
        // model first and only then on this exporter.
        with ( aipTripKitInteractionModel ) {

            // Resolved before the try so the catch message can name it; an exception thrown here
            // is not caught below and reaches the caller.
            val exportDirPath = getExportDirPath( tripKitConfig.exportDir )
            // Each step from here on may throw; any Exception is turned into one error message and
            // a log entry, and files already written stay on disk.
            try {

                // A missing export directory is not created; the export stops before anything is
                // written.
                if( !fileSystem.exists( exportDirPath ) ) {
                    addMessage( AIPModelMessageType.ERROR,
                        title = "Trip-Kit export",
                        text = "No export directory exists at<br>" +
                                "<i>'$exportDirPath'</i>.",
                    )
                    return // Export aborted
                }

                // The sanitized route name becomes both the container folder name and the base
                // name of the ZIP file and of the single-file PDF.
                val containerName = sanitizeAsFilename( routeName )
                // A blank sanitized name aborts the export before any path is built from it.
                if( containerName.isBlank() ) {
                    addMessage( AIPModelMessageType.ERROR,
                        title = "Trip-Kit export",
                        text = "No valid container name specified.",
                    )
                    return // Export aborted
                }

                // Okio's div operator appends the name as a child path of the export directory.
                val containerPath = exportDirPath / containerName
                // This check runs before cleanContainerPath, so cleaning never happens on a
                // container that is not below the export directory.
                if( !containerPath.startsWith( exportDirPath ) ) {
                    addMessage( AIPModelMessageType.ERROR,
                        title = "Trip-Kit export",
                        text = "The specified container is not inside the export directory.",
                    )
                    return // Export aborted
                }

                // Gets the config and both subdirectory names, and runs after all three checks but
                // before any page or chart is written.
                cleanContainerPath(
                    containerPath = containerPath,
                    tripKitConfig = tripKitConfig,
                    pagesDirName = pagesDirName,
                    chartsDirName = chartsDirName,
                )

                // The archive sits next to the container, not inside it, so zipping the container
                // cannot include the archive itself. It is deleted even when noZIP is set.
                val zipFilePath = exportDirPath / "$containerName.zip"
                // An existing archive from an earlier export is removed first.
                if( fileSystem.exists( zipFilePath ) ) fileSystem.delete( zipFilePath )

                // Export pages

                if( tripKitConfig.pages != null ) { // Page export needs to be done
                    // createDirectories also creates the container itself if it does not exist
                    // yet.
                    val pagesDirPath = containerPath / pagesDirName
                    fileSystem.createDirectories(pagesDirPath)
                    // Passed as counterOffset and post-incremented per reference, so the first
                    // reference gets 0 and the second 1. In the single-file branch it stays 0.
                    var pagesCounter = 0
                    // The reference list is gathered once and shared by both layouts.
                    val allReferences = getAllPageReferences( tripKitConfig )
                    // All references go into one PDF named after the container, and the pages toc
                    // then lists exactly one path, "pages/<container>.pdf".
                    if( tripKitConfig.pages.asSingleFile ) { // Build single file
                        exportPagesAsPDF(
                            baseName = containerName,
                            exportDir = pagesDirPath.toString(),
                            references = allReferences,
                            counterOffset = pagesCounter,
                            progress = progress,
                        )
                        // Write files toc for pages
                        fileSystem.sink( pagesDirPath / "pages_toc.json" ).buffer().use { bufferedSink ->
                            bufferedSink.writeUtf8(
                                jsonFormat.encodeToString(
                                    PagesToc.serializer(),
                                    PagesToc(
                                        version = tripKitPagesTocVersion.toString(),
                                        filePaths = listOf( "$pagesDirName/${ containerName }.pdf" )
                                    )
                                )
                            )
                        }
                    } else { // Export and build page-files for each reference
                        // Paths are relative to the container and are collected in the same order
                        // as the references.
                        val filePaths = mutableListOf<String>() // Collect files names
                        for (reference in allReferences) {
                            // The reference title in the current language is sanitized and used as
                            // the PDF base name in the flat layout.
                            val referenceFileName = sanitizeAsFilename(reference.title(language))
                            // Only aerodrome references get ICAO subfolders; all other references
                            // fall through to the flat pages folder.
                            if (tripKitConfig.pages.useICAOSubdirs
                                && !tripKitConfig.pages.asSingleFile
                                && isAerodromeReference(reference)
                            ) { // For each aerodrome in an ICAO subfolder ...

                                // The ICAO parts are taken from the sanitized file name, not from
                                // the reference object.
                                val icaoExtracts = getAerodromeFolderICAOExtracts(referenceFileName)
                                // For example, a country part "AB" and a code "ABCD" give
                                // "pages/AB/ABCD", and the PDF is written there under
                                // icaoBaseName.
                                val icaoPagesDirName = pagesDirName +
                                        "/${icaoExtracts.icaoCountry}" +
                                        "/${icaoExtracts.icaoCode}"
                                val icaoPagesDirPath = containerPath / icaoPagesDirName
                                // This creates both nested levels, for example pages/AB and
                                // pages/AB/ABCD.
                                fileSystem.createDirectories(icaoPagesDirPath)

                                // The toc entry uses the same directory and base name that the
                                // export call below writes to.
                                filePaths += "$icaoPagesDirName/${ icaoExtracts.icaoBaseName }.pdf"

                                exportPagesAsPDF(
                                    baseName = icaoExtracts.icaoBaseName,
                                    exportDir = icaoPagesDirPath.toString(),
                                    references = listOf(reference),
                                    counterOffset = pagesCounter++,
                                    progress = progress,
                                )
                                // An artificial code does not stop the export; the aerodrome is
                                // still exported and the user only gets a warning.
                                if (icaoExtracts.isArtificial) {
                                    addMessage(
                                        type = AIPModelMessageType.WARNING,
                                        title = "Trip-Kit export",
                                        text = "Artificial ICAO code '${icaoExtracts.icaoCode}' generated for aerodrome '${icaoExtracts.icaoBaseName}'."
                                    )
                                }

                            } else { // Store PDF file in the pages subfolder

                                // In the flat layout each reference becomes "pages/<sanitized
                                // title>.pdf".
                                filePaths += "$pagesDirName/${ referenceFileName }.pdf"

                                exportPagesAsPDF(
                                    baseName = referenceFileName,
                                    exportDir = pagesDirPath.toString(),
                                    references = listOf( reference ),
                                    counterOffset = pagesCounter++,
                                    progress = progress,
                                )

                            }
                        }
                        // Write files toc for pages
                        fileSystem.sink( pagesDirPath / "pages_toc.json").buffer().use {
                            // The toc lists every collected path in reference order, whichever
                            // folder each file went to.
                            it.writeUtf8(
                                jsonFormat.encodeToString(
                                    PagesToc.serializer(),
                                    PagesToc(
                                        version = tripKitPagesTocVersion.toString(),
                                        filePaths = filePaths.toList()
                                    )
                                )
                            )
                        }
                    }
                }

                // Export charts

                if( tripKitConfig.charts != null ) { // Charts export needs to be done

                    val chartsPath = containerPath / chartsDirName
                    fileSystem.createDirectories( chartsPath )
                    // The image format setting picks the georeference type, which decides both how
                    // chart images are written and whether image_configurations.json is produced.
                    val geoRefType = toGeoRefType( tripKitConfig.charts.imageFormat )
                    // The covered area is built once as a geometry and then used twice: its bounds
                    // are used for the lookup below, and the geometry itself is used for the exact
                    // intersection test per chart.
                    val coveredAreaBoundary = coveredAreaBoundary(
                        coveredArea = tripKitConfig.charts.coveredArea,
                    )
                    val coveredBounds = coveredAreaBoundary.toGeoBounds()
                    // Charts are looked up by the bounding box of the covered area, so the list
                    // can include charts that lie inside the box but outside the area itself.
                    val allGeoReferences = pageGeoReferences( coveredBounds )
                    // Only used in the closing debug log.
                    var totalChartsCounter = allGeoReferences.size
                    var scaleChartsCounter = 0 // Counter of charts within scale range
                    var selectedChartsCounter = 0 // Counter of charts within scale- and bounds-range
                    val chartsMetadata = mutableListOf<ChartMetadata>()
                    // The first feature is always the covered area itself; one feature per
                    // selected chart follows.
                    val chartsAreaFeatures = mutableListOf<Feature>()
                    // Filled only when the georeference type is MpCoPilot.
                    val mpCoPilotImageSourceConfigs = mutableListOf<MpCoPilotImageSourceConfig>()
                    // Add the geo chart bounds as GeoJSON to the charts folder
                    // Add the covered area polygon
                    chartsAreaFeatures += Feature(
                        geometry = OrientationTransformer.transformCCW( coveredAreaBoundary ),
                        id = "GeoChartsAreaBoundary",
                        properties = mapOf( "name" to "GeoChartsAreaBoundary" ),
                    )
                    // Loop through the geo-references
                    for( geoReference in allGeoReferences ) {
                        // Both limits are inclusive; with a minimum of 100000 and a maximum of
                        // 500000, an invScale of 250000 is kept and 600000 is skipped.
                        val geoInfo = geoReference.info
                        if( ( tripKitConfig.charts.minInvScale <= geoInfo.invScale )
                            && ( geoInfo.invScale <= tripKitConfig.charts.maxInvScale ) )
                        { // Chart(s) within scale range
                            scaleChartsCounter ++
                            val geoChartAreaBoundary = createGeoChartAreaBoundary( geoReference )
                            // Charts in scale range whose area does not intersect the covered area
                            // are counted in scaleChartsCounter only.
                            if( coveredAreaBoundary.intersects( geoChartAreaBoundary ) ) {
                                // Something needs to be exported
                                progress( ++ selectedChartsCounter, "Exporting chart for '${geoReference.name}'" )
                                // The chart's area feature is added before the image lookup, so it
                                // appears in the GeoJSON even when no page image is found.
                                chartsAreaFeatures += Feature(
                                    geometry = OrientationTransformer.transformCCW( geoChartAreaBoundary ),
                                    id = geoInfo.permPageId,
                                    properties = geoChartAreaProperties( geoReference ),
                                )

                                // Export the chart as image
                                val pageImage = pageImage( geoInfo.permPageId )
                                // Without a page image, the chart gets no metadata entry and no
                                // MpCoPilot source entry.
                                if( pageImage != null ) { // Something to export
                                    // The chart name, sanitized, is used both as the image base
                                    // name and as the base name passed to chartMetadata.
                                    val imageFileName = sanitizeAsFilename( geoReference.name )
                                    val messageList = mutableListOf<AIPModelMessage>()
                                    // The checksum may be null. Messages are collected locally and
                                    // then passed on together.
                                    val checksum: String? = exportCroppedGeoreferencedPageImage(
                                        baseName = imageFileName,
                                        exportDir = chartsPath,
                                        pageImageBytes = pageImage,
                                        geoRef = geoReference,
                                        geoRefType = geoRefType,
                                        messagelist = messageList,
                                    )
                                    // All messages from one chart export are handed to the model
                                    // in a single call.
                                    addMessages( messageList )
                                    // The checksum is passed on even when it is null.
                                    val chartMetadataItem = chartMetadata(
                                        baseName = imageFileName,
                                        imageFormat = geoRefType.imageFormat,
                                        croppedImageChecksumHexValue = checksum,
                                        geoRef = geoReference,
                                        geoChartAreaBoundary = geoChartAreaBoundary,
                                    )
                                    chartsMetadata += chartMetadataItem
                                    // Each MpCoPilot source entry reuses the metadata's name and
                                    // relative file path, so its id matches the charts toc.
                                    if( geoRefType == GeoRefType.MpCoPilot ) {
                                        mpCoPilotImageSourceConfigs += MpCoPilotImageSourceConfig(
                                            id = chartMetadataItem.name,
                                            format = "GeoRaster",
                                            relativeFilePath = chartMetadataItem.filePath,
                                        )
                                    }
                                }
                            }
                        }
                    }
                    // Write the charts toc-json file
                    fileSystem.sink( chartsPath / "charts_toc.json" ).buffer().use { bufferedSink ->
                        bufferedSink.writeUtf8(
                            jsonFormat.encodeToString(
                                ChartsToc.serializer(),
                                ChartsToc(
                                    version = tripKitChartsTocVersion.toString(),
                                    charts = chartsMetadata.toList(),
                                )
                            )
                        )
                    }
                    // Write geo-chart-area boundaries
                    fileSystem.sink( chartsPath / "covered_charts_area.geojson" ).buffer().use { bufferedSink ->
                        bufferedSink.writeUtf8( GeoJsonFeatureCollectionWriter().write(chartsAreaFeatures) )
                    }
                    // The LocalDate.now extension supplies today's date, and its string form is
                    // the ISO date, like "2000-01-31".
                    if( geoRefType == GeoRefType.MpCoPilot ) {
                        // Write the image configuration json-file
                        fileSystem.sink( chartsPath / "image_configurations.json" ).buffer().use { bufferedSink ->
                            bufferedSink.writeUtf8(
                                jsonFormat.encodeToString(
                                    MpCoPilotImageConfig.serializer(),
                                    MpCoPilotImageConfig(
                                        lastUpdated = LocalDate.now().toString(),
                                        imageSourceConfigs = mpCoPilotImageSourceConfigs.toList(),
                                    ),
                                )
                            )
                        }
                    }
                    // Example: 40 charts in the covered bounds, 12 within scale, 5 intersecting
                    // the covered area.
                    log.debug {
                        "\nNumber of available charts: " +
                                "$totalChartsCounter" +
                                "\nNumber of charts within scale range: " +
                                "$scaleChartsCounter" +
                                "\nNumber of selected charts within scale range and route boundary: " +
                                "$selectedChartsCounter."
                    }
                }

                // Write the toc-file at last

                fileSystem.sink( containerPath / "toc.json" ).buffer().use { bufferedSink ->
                    bufferedSink.writeUtf8(
                        jsonFormat.encodeToString(
                            Toc.serializer(),
                            Toc(
                                version = tripKitTocVersion.toString(),
                                name = routeName,
                                description = routeDescription,
                                creationIsoDateTime = Clock.System.now().toString(),
                            )
                        )
                    )
                }

                // ZIP the export directory into the ZIP file

                if( tripKitConfig.noZIP ) {
                    // With noZIP set, the container folder is the result and any earlier archive
                    // is already deleted.
                    progress(
                        0,
                        "The selected charts and pages where exported to: '$containerPath'."
                    )
                } else { // Send to ZIP
                    // Progress calls made after the charts pass 0 as their value and only change
                    // the text.
                    progress( 0, "Creating ZIP file ..." )
                    // Runs after toc.json is written, so the archive contains the whole container,
                    // toc included.
                    fileSystem.zipDirectory(
                        directory = containerPath,
                        zipFile = zipFilePath,
                    )
                    progress(
                        0,
                        "The selected charts and pages where exported to: '$zipFilePath'."
                    )
                }


            } catch ( e: Exception ) {
                // The exception text, if any, is appended after a line break in the HTML message.
                addMessage( AIPModelMessageType.ERROR,
                    title = "Trip-Kit export",
                    text = "Could not export trip-kit to '<i>$exportDirPath</i>'." +
                            ( e.message?.let { "<br>$it" } ?: "" ),
                )
                // The full exception goes to the log, while the user only sees its message.
                log.error( err = e ) { "Exception:" }
            }

        }
    }

}

/*
 * Bootstraps the application. initialize sets the German locale, parses the command-line options
 * and starts Koin with the system, model and GUI modules. configure then prepares storage, sets
 * SLF4J simple-logger properties from the parsed options, logs JVM and heap figures, tidies legacy
 * directories in the home folder and configures the master model. start and stop forward to that
 * model. The calls must run in the order initialize, configure, start, because the options and
 * injected services only exist after initialize.
 */
package de.zalrarix.aipbrowserde.model

import de.zalrarix.aipbrowserde.gui.guiModule
import de.zalrarix.system.StorageService
import de.zalrarix.system.internal.StorageServiceImpl
import de.zalrarix.system.systemModule
import kotlinx.cli.ArgParser
import kotlinx.cli.ArgType
import kotlinx.cli.default
import kotlinx.coroutines.GlobalScope
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.context.startKoin
import org.lighthousegames.logging.logging
import java.io.File
import java.util.Locale

@Suppress("unused")
internal class ModelBridgeImpl : KoinComponent {

    /**
     * The option delegates below get their values from this parser, and parse fills them in during
     * initialize.
     */
    private val parser = ArgParser("AIPBrowserDE")

    @Suppress("unused")
    private val logToFile by parser.option(
        fullName = "logToFile",
        type = ArgType.Choice(listOf(true, false), { it.toBoolean() }),
        description = "Write logs into a file."
    ).default(true)

    @Suppress("unused")
    private val defaultLogLevel by parser.option(
        fullName = "defaultLogLevel",
        type = ArgType.Choice(listOf("trace", "debug", "info", "warn", "error", "off"), { it }),
        description = "Default log level."
    ).default("info")

    @Suppress("unused")
    fun initialize(args: Array<String>) {
        // Force locale to DE.
        Locale.setDefault(Locale.GERMANY)
        // Parse options.
        parser.parse(args)
        // Set up and start dependency injection.
        startKoin {
            printLogger()
            // All three modules must be loaded here so that the inject calls in configure and
            // start can resolve.
            modules(systemModule, modelModule, guiModule)
        }

    }

    @Suppress("unused")
    fun configure() {

        // Configure storage service.
        val storageService: StorageService by inject()
        // The cast only works if the bound StorageService is a StorageServiceImpl, otherwise it
        // throws. init must run before privateStoragePath is used.
        val service = (storageService as StorageServiceImpl)
        service.init(".AIPBrowserDE")

        // Configure the logging.
        try {
            // These properties are set before logging() creates the first logger below, so the
            // simple logger starts with them.
            System.setProperty("org.slf4j.simpleLogger.showDateTime", "true")
            System.setProperty(
                "org.slf4j.simpleLogger.dateTimeFormat",
                "yyyy-MM-dd'T'HH:mm:ss.SSSZ"
            )
            // Set log level.
            System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", defaultLogLevel)
            // Set log file path, if option to log into a file is set.
            if (this.logToFile) {
                // If the path is null, !! throws, the catch prints a message, and logging
                // continues without a file.
                val logDir = storageService.privateStoragePath("logs")!!
                val logFile = "$logDir/AIPBrowserDE.log"
                val logFileObj = File(logFile)
                // Removing the previous file means each run starts with a fresh log.
                if (logFileObj.exists()) {
                    logFileObj.delete()
                }
                System.setProperty(
                    "org.slf4j.simpleLogger.logFile",
                    logFile
                )
            }
        } catch (e: Exception) {
            System.err.println("Logging configuration failed.")
            e.printStackTrace()
        }
        val log = logging()

        // Print some system properties to the log.
        log.info { "java.vm.name: " + System.getProperty("java.vm.name", "(undefined)") }
        log.info { "java.runtime.version: " + System.getProperty("java.runtime.version", "(undefined)") }
        log.info { "os.name: " + System.getProperty("os.name", "(undefined)") }
        log.info { "os.arch: " + System.getProperty("os.arch", "(undefined)") }
        log.info { "java.vendor: " + System.getProperty("java.vendor", "(undefined)") }

        val env = Runtime.getRuntime()
        log.info {
            "Max Heap Size = maxMemory() = " + env.maxMemory()
        }
        log.info {
            "Current Heap Size = totalMemory() = " + env.totalMemory()
        }
        log.info {
            "Available in Current Heap = freeMemory() = " + env.freeMemory()
        }
        // For example, with max 4096 MB, total 512 MB and free 200 MB: used is 312, unassigned is
        // 3584, and totally available is 3784.
        log.info {
            "Currently Used Heap = " + (env.totalMemory() - env.freeMemory())
        }
        log.info {
            "Unassigned Heap = " + (env.maxMemory() - env.totalMemory())
        }
        log.info {
            "Currently Totally Available Heap Space = " + (env.maxMemory() - env.totalMemory() + env.freeMemory())
        }

        // Clean up old stuff.
        val wrongExportDir = File(File(System.getProperty("user.home")), "AIPBroswerDE-Export") // misspelled legacy name
        val rightExportDir = File(File(System.getProperty("user.home")), "AIPBrowserDE-Export")
        if (wrongExportDir.isDirectory) {
            // The Boolean result is ignored. If the rename fails, the old directory stays where it
            // is.
            wrongExportDir.renameTo(rightExportDir)
        }
        val oldGeoDir = File(File(System.getProperty("user.home")), ".AIPBrowserDE/geo")
        if (oldGeoDir.isDirectory) {
            // The old geo directory and everything in it is removed.
            oldGeoDir.deleteRecursively()
        }

        // Configure the master model.
        val masterModel: MasterModel by inject()
        // The export folder name is passed as a plain name, and GlobalScope is the scope given to
        // the model.
        masterModel.configure("AIPBrowserDE-Export", GlobalScope)
        log.info { masterModel.masterModelState.value.config }
    }

    @Suppress("unused")
    fun start() {
        val masterModel: MasterModel by inject()
        masterModel.start()
    }

    @Suppress("unused")
    fun stop() {
        val masterModel: MasterModel by inject()
        masterModel.stop()
    }
}

/*
 * Declares a Koin module registering the model layer as singletons, each constructor's parameters
 * resolved from other container definitions.
 */
package de.zalrarix.aipbrowserde.model

import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.aipbrowserde.model.aip.internal.AIPModelImpl
import de.zalrarix.aipbrowserde.model.aip.internal.HTMLScraperFactory
import de.zalrarix.aipbrowserde.model.aip.internal.KsoupHTMLScraperFactory
import de.zalrarix.aipbrowserde.model.databases.DatabaseDriverFactory
import de.zalrarix.aipbrowserde.model.databases.internal.DatabaseDriverFactoryImpl
import org.koin.core.module.dsl.bind
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.module

val modelModule =
    module {
        singleOf(::MasterModel)

        // Each bind makes the one implementation instance resolvable by its interface type, so
        // consumers can depend only on the interface.
        singleOf(::AIPModelImpl) { bind<AIPModel> () }
        singleOf(::DatabaseDriverFactoryImpl) { bind<DatabaseDriverFactory> () }
        singleOf(::KsoupHTMLScraperFactory) { bind<HTMLScraperFactory> () }
    }

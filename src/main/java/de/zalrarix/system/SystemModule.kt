/*
 * Declares a Koin module that supplies one shared instance each of the image factory, storage and
 * map implementations, looked up by their service interfaces.
 */
package de.zalrarix.system

import de.zalrarix.system.internal.ImageFactoryServiceImpl
import de.zalrarix.system.internal.MapServiceImpl
import de.zalrarix.system.internal.StorageServiceImpl
import org.koin.core.module.dsl.bind
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.module

val systemModule = module {

	// Koin fills each implementation's constructor parameters from its other definitions.
	singleOf(::ImageFactoryServiceImpl) { bind<ImageFactoryService>() }
	singleOf(::StorageServiceImpl) { bind<StorageService>() }
	singleOf(::MapServiceImpl) { bind<MapService>() }
}
